/*
 * Turns an agent error that reports a failed shell run under a non-Bourne program into an
 * AGENT_SHELL_EXECUTE_INCOMPATIBLE exception. translateOrIgnore extracts a non-blank error
 * message, requires the exec-failure pattern and pulls out the program name. It throws only if
 * that name fails the shell test; in every other case it returns, and the caller keeps handling
 * the original failure.
 */
package com.veldevel.ocp.compute.host.manager;

import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.executor.exception.HttpRequestFailedException;
import com.veldevel.ocp.executor.model.response.AgentResponse;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * Extract hints from agent error message, in order to give user some hints when remote shell execution failed
 * because the program used is not a bourne-compatible shell.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class AgentShellExecuteHints {
    /**
     * Captures the text after program= up to a comma, whitespace or closing brace, so
     * program=/usr/bin/fish, exitCode=1 yields /usr/bin/fish.
     */
    private static final Pattern SHELL_PROGRAM_PATTERN = Pattern.compile("program=([^,\\s}]+)");
    /**
     * The matcher uses find, so the pair may appear anywhere in the message, and DOTALL lets exit
     * status or exitCode follow on a later line.
     */
    private static final Pattern SHELL_EXEC_FAILED_PATTERN = Pattern.compile("program=[^,\\s}]+.*?" +
        "(exit status|exitCode)", Pattern.DOTALL);
    /**
     * Allows an optional directory prefix and then an exact name: /bin/bash and zsh match, but
     * bash5 does not; the caller lowercases first, so /BIN/SH also matches.
     */
    private static final Pattern BOURNE_SHELL_PATTERN = Pattern.compile("^(?:.*/)?(bash|sh|dash|rbash|ksh|zsh|ash)$");


    public static void translateOrIgnore(String hostIpAddress, HttpRequestFailedException e) {
        Optional<String> rawMessage = extractAgentErrorMessage(e);
        if (!rawMessage.isPresent()) {
            return;
        }
        String message = rawMessage.get();
        if (!SHELL_EXEC_FAILED_PATTERN.matcher(message).find()) {
            return;
        }
        String program = extractProgram(message).orElse("unknown");
        if (isBourneShell(program)) {
            return;
        }
        // The agent's original message travels as the third argument of the new exception.
        throw incompatibleException(hostIpAddress, program, message);
    }

    /**
     * Only do basic detection for filtering bourne shell, will not parse too much.
     * Return true only when we are sure that the program is compatible (sh-like shell).
     */
    static boolean isBourneShell(String program) {
        if (StringUtils.isBlank(program)) {
            return false;
        }
        return BOURNE_SHELL_PATTERN.matcher(program.toLowerCase()).matches();
    }

    static Optional<String> extractProgram(String message) {
        if (StringUtils.isBlank(message)) {
            return Optional.empty();
        }
        Matcher m = SHELL_PROGRAM_PATTERN.matcher(message);
        if (m.find()) {
            return Optional.of(m.group(1));
        }
        return Optional.empty();
    }

    /**
     * A null exception, a missing response or error, and a blank message all give empty.
     */
    static Optional<String> extractAgentErrorMessage(HttpRequestFailedException e) {
        if (e == null) {
            return Optional.empty();
        }
        AgentResponse<?> response = e.getResponse();
        if (response == null || response.getError() == null) {
            return Optional.empty();
        }
        String message = response.getError().getMessage();
        if (StringUtils.isBlank(message)) {
            return Optional.empty();
        } else {
            return Optional.of(message);
        }
    }

    static OcpException incompatibleException(String hostIp, String program, String originalMessage) {
        return ErrorCodes.AGENT_SHELL_EXECUTE_INCOMPATIBLE.exception(hostIp, program,
            originalMessage);
    }
}

/*
 * Runs clockdiff against an address and turns its output into a ClockDiffResult. doRun builds the
 * command from the mode's options, starts it with stderr merged into stdout, waits up to
 * TIMEOUT_SECONDS, then searches the output with DELTA. diffWithIcmpTimestamp runs it in
 * ICMP_TIMESTAMP mode.
 */
package com.veldevel.ocp.core.task.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.Value;
import lombok.extern.slf4j.Slf4j;

/**
 * Measures the clock delta of a host against this machine with the system's {@code clockdiff}
 * (iputils). Empty when the command fails or prints no delta.
 */
@Slf4j
public final class ClockDiff {
    /**
     * Waits at most 30 seconds before the process is killed.
     */
    private static final long TIMEOUT_SECONDS = 30;
    /**
     * Without a terminal clockdiff prints "<epoch> <delta ms> <delta1 ms>"; on a terminal "... delta=<ms>ms/...".
     */
    private static final Pattern DELTA = Pattern.compile("delta=(-?\\d+)ms|^\\d+ (-?\\d+) -?\\d+$",
            Pattern.MULTILINE);

    private ClockDiff() {
    }

    /**
     * ICMP_TIMESTAMP adds no options, so the command is just "clockdiff <ip>".
     */
    public static Optional<ClockDiffResult> diffWithIcmpTimestamp(String ip) {
        return ClockDiffMode.doRun(ClockDiffMode.ICMP_TIMESTAMP, ip);
    }

    /**
     * Each mode's options go between "clockdiff" and the address, e.g. IP_TIMESTAMP runs
     * "clockdiff -o <ip>".
     */
    @AllArgsConstructor
    public enum ClockDiffMode {
        ICMP_TIMESTAMP(List.of()),
        IP_TIMESTAMP(List.of("-o")),
        IP_TIMESTAMP_THREE_TERM(List.of("-o1"));

        private final List<String> options;

        public static Optional<ClockDiffResult> doRun(ClockDiffMode mode, String ip) {
            List<String> command = new ArrayList<>();
            command.add("clockdiff");
            command.addAll(mode.options);
            command.add(ip);
            try {
                // Merging stderr makes the command's error text part of output, so it shows up in
                // the failure log below.
                Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
                // On timeout the process is killed and its output is never read.
                if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                    process.destroyForcibly();
                    log.warn("{} timed out", command);
                    return Optional.empty();
                }
                String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                Matcher matcher = DELTA.matcher(output);
                if (matcher.find()) {
                    // Only one alternative matches per find, so exactly one group is set:
                    // "delta=-3ms/..." gives -3 from group 1, "1700000000 12 11" gives 12 from
                    // group 2.
                    String delta = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
                    return Optional.of(new ClockDiffResult(Long.parseLong(delta)));
                }
                log.warn("{} failed: {}", command, output.trim());
            } catch (IOException e) {
                log.warn("{} failed: {}", command, e.getMessage());
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller; the result is then empty.
                Thread.currentThread().interrupt();
            }
            // Reached after no delta was found, after an IOException, or after an interrupt.
            return Optional.empty();
        }
    }

    @Value
    public static class ClockDiffResult {
        long deltaMillis;
    }
}

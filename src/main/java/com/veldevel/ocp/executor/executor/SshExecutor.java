/*
 * Collects basic facts about a host over one SSH session. getHostInfo opens a channel from
 * connectProperties, connects it, then runs cat /etc/os-release, the MemTotal grep, hostname,
 * uname -r, uname -m and nproc in turn through run, each bounded by the same timeout. run turns a
 * non-zero exit into SshCommandFailedException and returns the trimmed stdout, which getHostInfo
 * parses into HostInfo.
 */
package com.veldevel.ocp.executor.executor;

import com.veldevel.ocp.common.ssh.SshChannel;
import com.veldevel.ocp.common.ssh.SshResult;
import com.veldevel.ocp.common.ssh.SshUtils;
import com.veldevel.ocp.executor.exception.SshCommandFailedException;
import com.veldevel.ocp.executor.internal.connector.ConnectProperties;
import com.veldevel.ocp.executor.model.compute.HostInfo;
import com.veldevel.ocp.executor.model.response.SshResponse;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Runs commands on a host over SSH (a SOCKS5 proxy is not supported here).
 */
@Getter
@RequiredArgsConstructor
public class SshExecutor {
    private final ConnectProperties connectProperties;

    /**
     * Connects and runs every command within timeoutMillis each.
     */
    public HostInfo getHostInfo(Integer timeoutMillis) {
        // try-with-resources closes the channel whether the commands finish or one throws.
        try (SshChannel channel = SshUtils.createChannel(connectProperties.getHostAddress(),
                connectProperties.getSshPort(), connectProperties.getAuthentication().getSshAuth())) {
            // The session is opened once here and shared by every command below.
            channel.connect(timeoutMillis);
            Map<String, String> osRelease = new HashMap<>();
            // Each line is split at its first '=', so a value containing '=' stays whole; lines
            // without '=' are skipped.
            for (String line : run(channel, "cat /etc/os-release", timeoutMillis).split("\n")) {
                String[] pair = line.split("=", 2);
                if (pair.length == 2) {
                    // Strips one quote at each end, e.g. VERSION_ID="9" gives 9; inner quotes
                    // stay.
                    osRelease.put(pair[0], pair[1].replaceAll("^[\"']|[\"']$", ""));
                }
            }
            // "MemTotal:       16333620 kB"
            String memTotalKb = run(channel, "grep MemTotal /proc/meminfo", timeoutMillis).replaceAll("\\D", "");
            // The builder arguments run their commands in source order. nproc output must be a
            // bare integer or Integer.valueOf throws NumberFormatException; MemTotal is in kB, so
            // 16333620 kB becomes 16725626880 bytes.
            return HostInfo.builder()
                    .hostname(run(channel, "hostname", timeoutMillis))
                    .os(osRelease.get("NAME"))
                    .osVersion(osRelease.get("VERSION_ID"))
                    .kernel(run(channel, "uname -r", timeoutMillis))
                    .architecture(run(channel, "uname -m", timeoutMillis))
                    .cpuCount(Integer.valueOf(run(channel, "nproc", timeoutMillis)))
                    .totalMemoryBytes(Long.parseLong(memTotalKb) * 1024)
                    .build();
        } catch (IOException e) {
            // Keeps the IOException as cause and reuses its message.
            throw new UncheckedIOException(e.getMessage(), e);
        }
    }

    /**
     * Returns trimmed stdout, so "8\n" from nproc becomes "8".
     */
    private String run(SshChannel channel, String command, long timeoutMillis) throws IOException {
        SshResult result = channel.execute(command, null, timeoutMillis);
        // Any non-zero exit stops getHostInfo, and the remaining commands are not run.
        if (result.getExitStatus() != 0) {
            throw new SshCommandFailedException(connectProperties, command,
                    new SshResponse(result.getExitStatus(), result.getOut(), result.getErr()));
        }
        return result.getOut().trim();
    }
}

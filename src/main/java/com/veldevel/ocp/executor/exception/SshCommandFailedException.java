/*
 * Carries the host's connect properties, the command and its exit status, stdout and stderr; the
 * message shows the command, host address, exit status and stderr. SshExecutor.run throws it for
 * any non-zero exit.
 */
package com.veldevel.ocp.executor.exception;

import com.veldevel.ocp.executor.internal.connector.ConnectProperties;
import com.veldevel.ocp.executor.model.response.SshResponse;

import lombok.Getter;

/**
 * An SSH command ran and exited with a non-zero status.
 */
@Getter
public class SshCommandFailedException extends RuntimeException {
    private final ConnectProperties connectProperties;
    private final String command;
    private final SshResponse response;

    public SshCommandFailedException(ConnectProperties connectProperties, String command, SshResponse response) {
        super(String.format("command '%s' on %s failed, exitStatus=%s, err=%s", command,
                connectProperties.getHostAddress(), response.getExitStatus(), response.getErr()));
        this.connectProperties = connectProperties;
        this.command = command;
        this.response = response;
    }
}

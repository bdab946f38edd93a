/*
 * Static shortcuts for creating an SshChannel and running a command on it. The channels created
 * here are not connected, so connect must be called before executeCommand.
 */
package com.veldevel.ocp.common.ssh;

import com.veldevel.ocp.common.auth.ssh.SshAuthentication;

import java.io.IOException;

public final class SshUtils {

    /**
     * Private so the class is never instantiated.
     */
    private SshUtils() {
    }

    public static SshChannel createChannel(String host, int port, String username, String password) {
        return createChannel(host, port, SshAuthentication.userPass(username, password));
    }

    public static SshChannel createChannel(String host, int port, SshAuthentication authentication) {
        return new SshChannel(host, port, authentication);
    }

    /**
     * Converts seconds to milliseconds, e.g. 30 gives 30000, and sends no stdin.
     */
    public static SshResult executeCommand(SshChannel channel, String command, long timeoutSeconds)
            throws IOException {
        return channel.execute(command, null, timeoutSeconds * 1000);
    }
}

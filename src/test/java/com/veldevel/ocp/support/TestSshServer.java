package com.veldevel.ocp.support;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;

/**
 * The SSH host of the tests: sshd-core's server on loopback, one password user, commands run on this machine.
 */
public final class TestSshServer {

    public static final String USER = "tester";
    public static final String PASSWORD = "secret-pw";

    private static SshServer server;

    private TestSshServer() {
    }

    public static synchronized int port() {
        if (server == null) {
            server = SshServer.setUpDefaultServer();
            server.setHost("127.0.0.1");
            server.setPort(0);
            server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
            server.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && PASSWORD.equals(password));
            server.setCommandFactory((channel, command) ->
                    new ProcessShellFactory(command, "/bin/sh", "-c", command).createShell(channel));
            try {
                server.start();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return server.getPort();
    }

}

package com.veldevel.ocp.support;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;

/**
 * Stand-in for the SSH daemon of a managed host, for the tests and the example: sshd-core's server on a loopback address (one per address), one password user,
 * commands run on this machine through /bin/sh. All addresses share one port, as the hosts of one add request do.
 */
public final class TestSshServer {

    public static final String USER = "tester";
    public static final String PASSWORD = "secret-pw";

    private static final Map<String, SshServer> SERVERS = new HashMap<>();
    private static int sharedPort;

    private TestSshServer() {
    }

    public static synchronized int port(String ip) {
        SshServer server = SERVERS.get(ip);
        if (server == null) {
            server = SshServer.setUpDefaultServer();
            server.setHost(ip);
            server.setPort(sharedPort);
            server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
            server.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && PASSWORD.equals(password));
            server.setCommandFactory((channel, command) ->
                    new ProcessShellFactory(command, "/bin/sh", "-c", command).createShell(channel));
            try {
                server.start();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            SERVERS.put(ip, server);
            sharedPort = server.getPort();
        }
        return server.getPort();
    }

}

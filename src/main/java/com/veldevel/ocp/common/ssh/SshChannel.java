/*
 * Wraps an Apache sshd client and one session to a single host. The order is connect, then any
 * number of execute calls, then close. Calling execute before connect fails because the session is
 * still null. connect starts the client, opens the session, registers the password and/or key
 * identities from SshAuthentication, and then authenticates, each step within the given timeout.
 * execute opens a fresh exec channel per command and gathers its exit status, stdout and stderr
 * into an SshResult.
 */
package com.veldevel.ocp.common.ssh;

import com.veldevel.ocp.common.auth.ssh.SshAuthentication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.EnumSet;

import lombok.RequiredArgsConstructor;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.channel.ChannelExec;
import org.apache.sshd.client.channel.ClientChannelEvent;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.NamedResource;
import org.apache.sshd.common.config.keys.FilePasswordProvider;
import org.apache.sshd.common.util.security.SecurityUtils;

/**
 * One SSH session (sshd-core client) to a host; commands run on it after {@link #connect(int)}.
 */
@RequiredArgsConstructor
public class SshChannel implements AutoCloseable {
    private final String host;
    private final int port;
    private final SshAuthentication auth;
    /**
     * Both are null until connect sets them and are released by close. close should be called even
     * when connect throws, since the client may already be running.
     */
    private SshClient client;
    private ClientSession session;

    public void connect(int timeoutMillis) throws IOException {
        client = SshClient.setUpDefaultClient();
        client.start();
        // verify waits up to timeoutMillis for the connection to be set up and throws an
        // IOException on failure or timeout.
        session = client.connect(auth.getUsername(), host, port).verify(timeoutMillis).getSession();
        // Identities must be registered before auth() runs. When both a password and a key are
        // set, both are offered.
        if (auth.getPassword() != null) {
            session.addPasswordIdentity(auth.getPassword());
        }
        if (auth.getPrivateKey() != null) {
            try {
                // The key text is parsed in memory and may yield several key pairs, all of which
                // are offered. The resource name only labels the source. A null passphrase fits
                // unencrypted keys.
                for (KeyPair keyPair : SecurityUtils.loadKeyPairIdentities(session, NamedResource.ofName("privateKey"),
                        new ByteArrayInputStream(auth.getPrivateKey().getBytes(StandardCharsets.UTF_8)),
                        FilePasswordProvider.of(auth.getPassphrase()))) {
                    session.addPublicKeyIdentity(keyPair);
                }
            } catch (GeneralSecurityException e) {
                // Key parsing errors are rewrapped so that callers have only IOException to
                // handle.
                throw new IOException("invalid private key: " + e.getMessage(), e);
            }
        }
        // Authentication gets its own full timeout, so connect can take up to about twice
        // timeoutMillis. A rejected login throws here.
        session.auth().verify(timeoutMillis);
    }

    /**
     * Runs the command; stdin, when given, is written to it and closed so that a reading command ends.
     */
    public SshResult execute(String command, byte[] stdin, long timeoutMillis) throws IOException {
        // Both streams collect the entire command output in memory before it is decoded.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        try (ChannelExec channel = session.createExecChannel(command)) {
            channel.setOut(out);
            channel.setErr(err);
            // The timeout applies once to opening the channel and again to waiting for the command
            // to finish, so a single call can wait up to about twice timeoutMillis.
            channel.open().verify(timeoutMillis);
            // The input stream is closed even when stdin is null, so a command that reads stdin
            // sees end of input at once instead of waiting for it.
            try (OutputStream in = channel.getInvertedIn()) {
                if (stdin != null) {
                    in.write(stdin);
                }
            }
            if (channel.waitFor(EnumSet.of(ClientChannelEvent.CLOSED), timeoutMillis)
                    .contains(ClientChannelEvent.TIMEOUT)) {
                // On timeout the try-with-resources still closes the channel. The command text is
                // included in the message.
                throw new SocketTimeoutException("command timed out after " + timeoutMillis + "ms: " + command);
            }
            // The exit status is null when the server reports none, and that case becomes -1 in
            // the result.
            Integer exitStatus = channel.getExitStatus();
            return new SshResult(exitStatus == null ? -1 : exitStatus, out.toString(StandardCharsets.UTF_8),
                    err.toString(StandardCharsets.UTF_8));
        }
    }

    /**
     * Fields that are still null are skipped, so close can follow a failed connect or no connect
     * at all.
     */
    @Override
    public void close() throws IOException {
        if (session != null) {
            session.close();
        }
        if (client != null) {
            client.stop();
        }
    }
}

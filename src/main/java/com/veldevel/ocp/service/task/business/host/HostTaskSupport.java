package com.veldevel.ocp.service.task.business.host;

import com.veldevel.ocp.common.auth.ssh.SshAuthentication;
import com.veldevel.ocp.compute.host.ExecutorPropertiesBuilder;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.executor.exception.SshCommandFailedException;
import com.veldevel.ocp.executor.internal.connector.ConnectProperties;
import com.veldevel.ocp.executor.model.response.SshResponse;
import com.veldevel.ocp.service.task.util.Beans;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.EnumSet;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.channel.ChannelExec;
import org.apache.sshd.client.channel.ClientChannelEvent;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.NamedResource;
import org.apache.sshd.common.config.keys.FilePasswordProvider;
import org.apache.sshd.common.util.security.SecurityUtils;

/**
 * What the host tasks share: the host of the context and shell commands on it over SSH.
 */
public final class HostTaskSupport {

    private HostTaskSupport() {
    }

    public static long hostId(Context context) {
        return Long.parseLong(context.get(ContextKey.HOST_ID));
    }

    /**
     * Stops the processes whose pid files lie in the directory, then removes it; nothing when it
     * does not exist.
     */
    public static void stopAndRemove(long hostId, String dir) {
        ssh(hostId, String.format("D='%s'; if [ -d \"$D\" ]; then for f in $(find \"$D\" -name '*.pid'); do"
                + " kill $(cat \"$f\") 2>/dev/null; done; rm -rf \"$D\"; fi", dir));
    }

    public static String ssh(long hostId, String command) {
        return ssh(hostId, command, null);
    }

    /**
     * Runs the command on the host with its SSH credential, feeding it stdin when given; returns
     * the trimmed output and throws SshCommandFailedException on a non-zero exit.
     */
    public static String ssh(long hostId, String command, byte[] stdin) {
        ConnectProperties target = BeanUtils.getBean(ExecutorPropertiesBuilder.class)
                .buildSshExecutorProperties(hostId);
        SshAuthentication auth = target.getAuthentication().getSshAuth();
        long timeout = Beans.propertyManager().getRemoteCommandDefaultTimeout();
        try (SshClient client = SshClient.setUpDefaultClient()) {
            client.start();
            try (ClientSession session = client.connect(auth.getUsername(), target.getHostAddress(),
                    target.getSshPort()).verify(timeout).getSession()) {
                if (auth.getPassword() != null) {
                    session.addPasswordIdentity(auth.getPassword());
                }
                if (auth.getPrivateKey() != null) {
                    for (KeyPair key : SecurityUtils.loadKeyPairIdentities(session, NamedResource.ofName("key"),
                            new ByteArrayInputStream(auth.getPrivateKey().getBytes(StandardCharsets.UTF_8)),
                            FilePasswordProvider.of(auth.getPassphrase()))) {
                        session.addPublicKeyIdentity(key);
                    }
                }
                session.auth().verify(timeout);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ByteArrayOutputStream err = new ByteArrayOutputStream();
                try (ChannelExec channel = session.createExecChannel(command)) {
                    channel.setOut(out);
                    channel.setErr(err);
                    channel.open().verify(timeout);
                    // closing stdin sends EOF, so a command reading it (e.g. cat) ends
                    try (OutputStream in = channel.getInvertedIn()) {
                        if (stdin != null) {
                            in.write(stdin);
                        }
                    }
                    channel.waitFor(EnumSet.of(ClientChannelEvent.CLOSED), timeout);
                    Integer exitStatus = channel.getExitStatus();
                    if (exitStatus == null || exitStatus != 0) {
                        throw new SshCommandFailedException(target, command, new SshResponse(exitStatus,
                                out.toString(StandardCharsets.UTF_8), err.toString(StandardCharsets.UTF_8)));
                    }
                    return out.toString(StandardCharsets.UTF_8).trim();
                }
            }
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("SSH to host " + hostId + " failed: " + e.getMessage(), e);
        }
    }

}

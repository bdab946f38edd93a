package com.veldevel.ocp.service.task.business.host;

import com.veldevel.ocp.common.ssh.SshChannel;
import com.veldevel.ocp.common.ssh.SshResult;
import com.veldevel.ocp.common.ssh.SshUtils;
import com.veldevel.ocp.compute.host.ExecutorPropertiesBuilder;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.executor.exception.SshCommandFailedException;
import com.veldevel.ocp.executor.internal.connector.ConnectProperties;
import com.veldevel.ocp.executor.model.response.SshResponse;
import com.veldevel.ocp.service.task.util.Beans;

import java.io.IOException;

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
        int timeout = Beans.propertyManager().getRemoteCommandDefaultTimeout();
        try (SshChannel channel = SshUtils.createChannel(target.getHostAddress(), target.getSshPort(),
                target.getAuthentication().getSshAuth())) {
            channel.connect(timeout);
            SshResult result = channel.execute(command, stdin, timeout);
            if (result.getExitStatus() != 0) {
                throw new SshCommandFailedException(target, command,
                        new SshResponse(result.getExitStatus(), result.getOut(), result.getErr()));
            }
            return result.getOut().trim();
        } catch (IOException e) {
            throw new IllegalStateException("SSH to host " + hostId + " failed: " + e.getMessage(), e);
        }
    }

}

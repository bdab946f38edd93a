/*
 * Contract creating executors for a host: a generic remote executor, an agent executor, or an SSH
 * executor. The SSH executor also has a form taking a vpcId, address, port and SshSecret.
 */
package com.veldevel.ocp.compute.host;

import com.veldevel.ocp.core.model.credential.SshSecret;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.executor.RemoteExecutor;
import com.veldevel.ocp.executor.executor.SshExecutor;

public interface RemoteExecutorFactory {

    RemoteExecutor createRemoteExecutor(Long hostId);

    AgentExecutor createAgentExecutor(Long hostId);

    SshExecutor createSshExecutor(Long hostId);

    SshExecutor createSshExecutor(Long vpcId, String hostAddress, Integer sshPort, SshSecret secret);

}

/*
 * Contract that builds ConnectProperties for reaching a host through the remote, agent, monitor or
 * SSH executors. Overloads keyed by hostId work from a stored host, and their extra arguments give
 * agent ports or credentials explicitly. The vpcId overloads take an address and SSH port directly
 * instead of a host id.
 */
package com.veldevel.ocp.compute.host;

import com.veldevel.ocp.executor.internal.connector.ConnectProperties;

public interface ExecutorPropertiesBuilder {

    ConnectProperties buildRemoteExecutorProperties(Long hostId);

    ConnectProperties buildAgentExecutorProperties(Long hostId);

    ConnectProperties buildAgentExecutorProperties(Long hostId, Integer mgrAgentPort, Integer monAgentPort);

    ConnectProperties buildAgentExecutorProperties(Long hostId, String username, String password);

    ConnectProperties buildMonitorExecutorProperties(Long hostId);

    ConnectProperties buildSshExecutorProperties(Long hostId);

    ConnectProperties buildSshExecutorProperties(Long hostId, String username, String password);

    ConnectProperties buildSshExecutorProperties(Long hostId, String username, String privateKey, String passphrase);

    /**
     * Password form for an address inside the given VPC.
     */
    ConnectProperties buildSshExecutorProperties(Long vpcId, String hostAddress, Integer sshPort, String username,
            String password);

    /**
     * Same target as above, but authenticating with a private key and its passphrase instead of a
     * password.
     */
    ConnectProperties buildSshExecutorProperties(Long vpcId, String hostAddress, Integer sshPort, String username,
            String privateKey, String passphrase);

}

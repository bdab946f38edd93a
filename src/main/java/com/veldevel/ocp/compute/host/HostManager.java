/*
 * Contract for host-level queries and updates: finding the manager agent port among published
 * ports, reading host facts over SSH, measuring clock offset, and reading or storing a host's
 * hardware configuration. The three deprecated methods take a bare address and plain password with
 * no VPC, while getHostInfo takes a vpcId and an SshSecret.
 */
package com.veldevel.ocp.compute.host;

import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.model.credential.SshSecret;
import com.veldevel.ocp.core.model.host.HardwareConfig;
import com.veldevel.ocp.executor.model.compute.HostInfo;
import com.veldevel.ocp.executor.model.compute.HostInfoResult;

import java.util.Collection;
import java.util.Optional;

public interface HostManager {

    String findMgragentPort(long hostId, Collection<String> publishPorts);

    @Deprecated
    String executeSshCommand(String host, int port, String username, String password, String command);

    @Deprecated
    String getHostName(String hostIpAddr, int sshPort, String username, String password);

    @Deprecated
    String getOperatingSystem(String hostIpAddr, int sshPort, String username, String password);

    HostInfo getHostInfo(Long vpcId, String hostIpAddr, int sshPort, SshSecret sshSecret);

    /**
     * The Optional may be empty, so callers must handle a missing clock difference.
     */
    Optional<Long> getServerClockDiff(HostEntity entity);

    String getInnerIpAddress(Long hostId);

    /**
     * Takes the raw HostInfoResult; getHardwareConfig returns the HardwareConfig model for the
     * same host id.
     */
    void updateHardwareConfig(long hostId, HostInfoResult result);

    HardwareConfig getHardwareConfig(long hostId);

}

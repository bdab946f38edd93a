/*
 * Contract that probes a host and reports agent and SSH outcomes separately.
 */
package com.veldevel.ocp.compute.host;

import com.veldevel.ocp.compute.host.model.HostConnectResult;

public interface HostDiagnoseService {

    HostConnectResult tryConnect(Long hostId);

}

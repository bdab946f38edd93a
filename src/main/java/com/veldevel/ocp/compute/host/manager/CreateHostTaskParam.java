/*
 * Lombok-built value holder for the inputs of a host task: host id, address, port, credential id,
 * agent ports and quotas.
 */
package com.veldevel.ocp.compute.host.manager;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class CreateHostTaskParam {
    Long hostId;
    String ip;
    Integer port;
    long credentialId;
    Integer mgragentPort;
    Integer monagentPort;
    Double monagentCpuQuota;
    Integer monagentMemoryQuota;
}

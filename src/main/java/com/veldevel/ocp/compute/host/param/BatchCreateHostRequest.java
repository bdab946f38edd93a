/*
 * Request to create several hosts at once. Each HostBasicData gives one address and serial number,
 * while the remaining fields are single values shared by the whole batch.
 */
package com.veldevel.ocp.compute.host.param;

import com.veldevel.ocp.core.constant.compute.HostKind;

import java.util.List;

import lombok.Data;

@Data
public class BatchCreateHostRequest {

    private List<HostBasicData> hostBasicDataList;
    private Integer sshPort;
    private HostKind kind;
    private List<String> publishPorts;
    private Long idcId;
    private Long typeId;
    private Long vpcId;
    private Long credentialId;
    private String alias;
    private String description;
    private Integer mgragentPort;
    private Integer monagentPort;
    /**
     * The CPU quota is a Double, so it may be fractional; the memory quota is an Integer.
     */
    private Double monagentCpuQuota;
    private Integer monagentMemoryQuota;

    @Data
    public static class HostBasicData {

        private String innerIpAddress;
        private String serialNumber;

    }

}

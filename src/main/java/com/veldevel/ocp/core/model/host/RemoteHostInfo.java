/*
 * Snapshot of a host's clock, CPU, memory, NIC speeds and disks. The two nested types describe
 * each NIC's speed and each disk's volume, and they can be built with builders.
 */
package com.veldevel.ocp.core.model.host;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
public class RemoteHostInfo {

    private String timezone;
    private Long clockDiffMillis;
    private OffsetDateTime currentTime;
    private String cpuModelName;
    private String totalMemory;
    private Double availableMemory;
    private Integer cpuCount;
    private List<HostNicSpeedInfo> hostNicSpeedInfos;
    private String diskUsage;
    private List<HostDiskInfo> hostDiskInfos;

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class HostNicSpeedInfo {

        private String interfaceName;
        private Integer speed;

    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class HostDiskInfo {

        private String deviceName;
        private double volume;

    }

}

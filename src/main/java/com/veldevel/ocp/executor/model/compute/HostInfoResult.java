/*
 * Host CPU and memory details: model name, count, online core range, flags, total memory as text,
 * and available memory in GB.
 */
package com.veldevel.ocp.executor.model.compute;

import java.util.List;

import lombok.Data;

@Data
public class HostInfoResult {
    private String cpuModelName;
    private Integer cpuCount;
    private String onlineCpuCoreRange;
    private List<String> cpuFlags;
    private String totalMemByBinaryUnit;
    private Double availableMemoryInGB;
}

/*
 * Builder-made, mutable description of a host: its name, OS and version, kernel, architecture, CPU
 * count, and total memory counted in bytes.
 */
package com.veldevel.ocp.executor.model.compute;

import lombok.Builder;
import lombok.Data;

/**
 * What SSH tells about a host.
 */
@Data
@Builder
public class HostInfo {
    private String hostname;
    private String os;
    private String osVersion;
    private String kernel;
    private String architecture;
    private Integer cpuCount;
    private Long totalMemoryBytes;
}

/*
 * Mutable holder of one CPU core bind range, kept as a string.
 */
package com.veldevel.ocp.executor.model.compute;

import lombok.Data;

@Data
public class BindCpuCoreResult {
    private String cpuCoreBindRange;
}

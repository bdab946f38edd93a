/*
 * Available disk space in bytes, together with the used share as a percentage.
 */
package com.veldevel.ocp.executor.model.system;

import lombok.Data;

@Data
public class DiskUsage {
    private Long availableSizeBytes;
    private Double usedPercent;
}

package com.veldevel.ocp.core.model.host;

import lombok.Data;

@Data
public class HardwareConfig {

    private String onlineCpuCoreRange;
    // null when never checked
    private Boolean avx2Supported;

}

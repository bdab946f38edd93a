/*
 * Static checks for agent settings that throw the project's IllegalArgumentException with
 * COMMON_ILLEGAL_ARGUMENT and the name of the offending field.
 */
package com.veldevel.ocp.core.util;

import static com.veldevel.ocp.core.i18n.ErrorCodes.COMMON_ILLEGAL_ARGUMENT;
import static com.veldevel.ocp.core.util.ExceptionUtils.illegalArgs;

public class AgentResourceValidationUtils {

    /**
     * Both ports are required, in 1..65535, and different from each other.
     */
    public static void validateAgentPorts(Integer mgragentPort, Integer monagentPort) {
        illegalArgs(isPort(mgragentPort), COMMON_ILLEGAL_ARGUMENT, "mgragentPort");
        illegalArgs(isPort(monagentPort), COMMON_ILLEGAL_ARGUMENT, "monagentPort");
        // Runs only after both null checks have passed, so equals never meets null; a clash, e.g.
        // 62888 for both, is reported as monagentPort.
        illegalArgs(!mgragentPort.equals(monagentPort), COMMON_ILLEGAL_ARGUMENT, "monagentPort");
    }

    /**
     * Each quota that is set must be positive.
     */
    public static void validateMonagentResourceQuotas(Double cpuQuota, Integer memoryQuota) {
        // Null means unset and passes; 0 or -0.5 fails.
        illegalArgs(cpuQuota == null || cpuQuota > 0, COMMON_ILLEGAL_ARGUMENT, "monagentCpuQuota");
        illegalArgs(memoryQuota == null || memoryQuota > 0, COMMON_ILLEGAL_ARGUMENT, "monagentMemoryQuota");
    }

    private static boolean isPort(Integer port) {
        // Inclusive range, so 0 and 65536 fail while 1 and 65535 pass.
        return port != null && port > 0 && port <= 65535;
    }
}

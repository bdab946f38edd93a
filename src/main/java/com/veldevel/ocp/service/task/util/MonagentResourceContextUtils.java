package com.veldevel.ocp.service.task.util;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;

/**
 * Puts the monagent resource quotas of a host into a task context. A context holds one host, so
 * the quota goes under the plain key; hostId names the host it is meant for.
 */
public class MonagentResourceContextUtils {

    public static void putMonagentCpuQuota(Context context, Long hostId, String quota) {
        context.put(ContextKey.MONAGENT_CPU_QUOTA, quota);
    }

    public static void putMonagentMemoryQuota(Context context, Long hostId, String quota) {
        context.put(ContextKey.MONAGENT_MEMORY_QUOTA, quota);
    }
}

package com.veldevel.ocp.service.task.util;

public class TaskTimeoutUtils {

    /**
     * A timeout in milliseconds as whole seconds for a remote command, rounded up, at least 1.
     */
    public static long rpcTimeoutSeconds(int timeoutMillis) {
        return Math.max(1, (timeoutMillis + 999L) / 1000);
    }
}

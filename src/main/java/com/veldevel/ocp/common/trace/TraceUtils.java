package com.veldevel.ocp.common.trace;

import java.util.UUID;

import org.slf4j.MDC;

/**
 * The trace id lives in the logging MDC of the current thread; one is started there when absent.
 */
public class TraceUtils {
    public static final String TRACE_ID = "traceId";

    public static String getTraceId() {
        String traceId = MDC.get(TRACE_ID);
        if (traceId == null) {
            traceId = UUID.randomUUID().toString().replace("-", "");
            MDC.put(TRACE_ID, traceId);
        }
        return traceId;
    }
}

package com.veldevel.ocp.executor.model.process.request;

import lombok.Builder;
import lombok.Getter;

/**
 * Stops the processes with the exact name, with the keyword in their command line, or the pid;
 * force kills instead of a graceful stop.
 */
@Getter
@Builder
public class StopProcessRequest {
    private final String name;
    private final String keyword;
    private final Integer pid;
    private final boolean force;

    public static class StopProcessRequestBuilder {
        public StopProcessRequestBuilder byName(String name) {
            return name(name);
        }

        public StopProcessRequestBuilder byKeyword(String keyword) {
            return keyword(keyword);
        }

        public StopProcessRequestBuilder byPid(Integer pid) {
            return pid(pid);
        }
    }
}

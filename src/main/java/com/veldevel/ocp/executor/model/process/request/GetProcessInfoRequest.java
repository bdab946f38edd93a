/*
 * Immutable, builder-made request naming the process to describe.
 */
package com.veldevel.ocp.executor.model.process.request;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class GetProcessInfoRequest {
    private final String processName;
}

/*
 * Immutable, builder-made request that carries only a process id.
 */
package com.veldevel.ocp.executor.model.compute.request;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class BindCpuCoreConfigRequest {
    private final int pid;
}

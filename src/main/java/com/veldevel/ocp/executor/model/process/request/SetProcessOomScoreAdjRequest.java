/*
 * Immutable request pairing a process name with the OOM score adjustment to set.
 */
package com.veldevel.ocp.executor.model.process.request;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class SetProcessOomScoreAdjRequest {
    private final String name;
    private final Long oomScoreAdj;
}

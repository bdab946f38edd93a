/*
 * Immutable request listing the ports whose occupancy should be checked.
 */
package com.veldevel.ocp.executor.model.compute.request;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class CheckPortOccupiedRequest {
    private final List<Integer> portList;
}

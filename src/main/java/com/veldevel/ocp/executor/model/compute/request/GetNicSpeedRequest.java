/*
 * Empty, builder-made request that carries no parameters.
 */
package com.veldevel.ocp.executor.model.compute.request;

import lombok.Builder;

@Builder
public class GetNicSpeedRequest {
}

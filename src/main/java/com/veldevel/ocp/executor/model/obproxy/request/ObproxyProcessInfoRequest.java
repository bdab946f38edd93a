/*
 * Immutable request carrying only an SQL port, as an Integer that may be null.
 */
package com.veldevel.ocp.executor.model.obproxy.request;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class ObproxyProcessInfoRequest {
    private final Integer sqlPort;
}

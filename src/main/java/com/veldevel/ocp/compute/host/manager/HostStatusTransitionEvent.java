/*
 * Immutable value describing one host status change: host id, previous and new status, plus an
 * optional exception and observation. It is built with the Lombok builder and consumed by
 * HostStatusAnalyzeService's listener, which skips null optional parts.
 */
package com.veldevel.ocp.compute.host.manager;

import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.operation.status.Observation;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

@Getter
@EqualsAndHashCode
@ToString
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@Builder
public final class HostStatusTransitionEvent {

    Long hostId;
    HostStatus fromStatus;
    HostStatus toStatus;
    Exception exception;
    Observation observation;

}

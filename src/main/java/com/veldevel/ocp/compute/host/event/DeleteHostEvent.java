/*
 * Immutable event object that carries a single host id.
 */
package com.veldevel.ocp.compute.host.event;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class DeleteHostEvent {

    private final Long hostId;

}

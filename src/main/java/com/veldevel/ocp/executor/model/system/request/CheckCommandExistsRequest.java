/*
 * Immutable request naming the command whose presence is checked.
 */
package com.veldevel.ocp.executor.model.system.request;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class CheckCommandExistsRequest {
    private final String commandName;
}

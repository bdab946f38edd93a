/*
 * Immutable request naming the process whose existence is checked.
 */
package com.veldevel.ocp.executor.model.process.request;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class CheckProcessExistsRequest {
    private final String processName;
}

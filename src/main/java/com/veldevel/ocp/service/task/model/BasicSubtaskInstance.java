/*
 * Holds a subtask's id, name and state. Lombok generates accessors, equals, hashCode and an
 * all-fields constructor.
 */
package com.veldevel.ocp.service.task.model;

import com.veldevel.ocp.core.task.engine.constants.SubtaskState;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class BasicSubtaskInstance {
    private Long id;
    private String name;
    private SubtaskState status;
}

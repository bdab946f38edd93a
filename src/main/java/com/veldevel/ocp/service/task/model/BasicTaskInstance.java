/*
 * Summarizes a task with its host and subtask summaries. Lombok's constructor takes the fields in
 * declared order, and AbstractTaskFinder reads only the id.
 */
package com.veldevel.ocp.service.task.model;

import com.veldevel.ocp.core.task.engine.constants.SubtaskState;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class BasicTaskInstance {
    private Long id;
    private String name;
    private SubtaskState status;
    private Long hostId;
    private List<BasicSubtaskInstance> subtasks;
}

package com.veldevel.ocp.service.task.param;

import com.veldevel.ocp.core.task.engine.constants.SubtaskState;
import com.veldevel.ocp.core.task.engine.constants.TaskType;

import lombok.Builder;
import lombok.Data;

/**
 * Task filter; null fields match everything. hostId matches the task's host or a tag of it; the
 * name must match exactly.
 */
@Data
@Builder
public class TaskInstanceQueryParam {
    private Long hostId;
    private TaskType type;
    private String name;
    private SubtaskState status;
}

/*
 * A summary of a new task, which submitManualTask builds from the saved entity before any step
 * runs, so id and createTime are set and status is RUNNING.
 */
package com.veldevel.ocp.core.task.engine.model;

import com.veldevel.ocp.core.task.engine.constants.SubtaskState;
import com.veldevel.ocp.core.task.engine.constants.TaskType;

import java.time.OffsetDateTime;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class TaskInstance {
    private Long id;
    private String name;
    private TaskType type;
    private SubtaskState status;
    private Long hostId;
    private OffsetDateTime createTime;
}

/*
 * JPA entity for a task instance, giving its type, overall status, JSON context, the host it
 * concerns and a list of tags. TaskInstanceRepository.search filters on the hostId, type, name and
 * status columns, and also on the tags' objectId.
 */
package com.veldevel.ocp.core.metadb.repo.task;

import com.veldevel.ocp.core.task.common.TaskTag;
import com.veldevel.ocp.core.task.engine.constants.SubtaskState;
import com.veldevel.ocp.core.task.engine.constants.TaskType;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * A task instance; context is the task context as JSON, hostId the HOST_ID of that context.
 */
@Data
@Entity
@Table(name = "task_instance")
public class TaskInstanceEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String name;
    @Enumerated(EnumType.STRING)
    private TaskType type;
    @Enumerated(EnumType.STRING)
    private SubtaskState status;
    @Lob
    private String context;
    private Long hostId;
    /**
     * Tags live in the task_instance_tag collection table and load eagerly with the task. The
     * field starts as an empty list, not null, so a new task can take tags before it is saved.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "task_instance_tag")
    private List<TaskTag> tags = new ArrayList<>();
    private OffsetDateTime createTime;
    private OffsetDateTime finishTime;
}

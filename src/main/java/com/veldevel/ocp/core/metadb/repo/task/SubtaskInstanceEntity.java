package com.veldevel.ocp.core.metadb.repo.task;

import com.veldevel.ocp.core.task.engine.constants.SubtaskState;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;

/**
 * A subtask instance: the step at seq of task taskId. className recreates the step for a rollback;
 * context is the context the step ran with, as JSON.
 */
@Data
@Entity
@Table(name = "subtask_instance")
public class SubtaskInstanceEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private Long taskId;
    private Integer seq;
    private String name;
    private String className;
    @Enumerated(EnumType.STRING)
    private SubtaskState state;
    @Lob
    private String context;
    private OffsetDateTime startTime;
    private OffsetDateTime endTime;
}

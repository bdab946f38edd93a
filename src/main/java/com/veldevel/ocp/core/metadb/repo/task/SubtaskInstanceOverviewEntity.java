package com.veldevel.ocp.core.metadb.repo.task;

import com.veldevel.ocp.core.task.engine.constants.SubtaskState;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;

import org.hibernate.annotations.Immutable;

/**
 * Read-only view of the subtask table; taskId is the id of the parent task. The id mapping
 * repeats the identity of SubtaskInstanceEntity so the shared table keeps it.
 */
@Getter
@Entity
@Immutable
@Table(name = "subtask_instance")
public class SubtaskInstanceOverviewEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private Long taskId;
    @Enumerated(EnumType.STRING)
    private SubtaskState state;
}

/*
 * Spring Data repository for subtask instances, read per task in step order.
 */
package com.veldevel.ocp.core.metadb.repo.task;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SubtaskInstanceRepository extends JpaRepository<SubtaskInstanceEntity, Long> {

    /**
     * Ascending seq, so the steps of the task come back in the order they run.
     */
    List<SubtaskInstanceEntity> findAllByTaskIdOrderBySeq(Long taskId);
}

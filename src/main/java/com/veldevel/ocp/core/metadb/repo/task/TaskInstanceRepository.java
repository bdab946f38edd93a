/*
 * Spring Data repository for task instances, with a paged search whose filters are each optional.
 */
package com.veldevel.ocp.core.metadb.repo.task;

import com.veldevel.ocp.core.task.engine.constants.SubtaskState;
import com.veldevel.ocp.core.task.engine.constants.TaskType;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface TaskInstanceRepository extends JpaRepository<TaskInstanceEntity, Long> {

    /**
     * The left join keeps tasks that have no tags. Because a task with several tags yields one
     * joined row per tag, the search selects distinct tasks and counts with count(distinct t), so
     * the page total matches. For example, a task with hostId 5 and two tags forms two rows, yet
     * it counts and lists once.
     */
    String FROM_WHERE = " from TaskInstanceEntity t left join t.tags g"
            + " where (:hostId is null or t.hostId = :hostId or g.objectId = :hostId)"
            + " and (:type is null or t.type = :type) and (:name is null or t.name = :name)"
            + " and (:status is null or t.status = :status)";

    /** Null arguments match everything; hostId matches the task's host or one of its tags. */
    @Query(value = "select distinct t" + FROM_WHERE + " order by t.id desc",
            countQuery = "select count(distinct t)" + FROM_WHERE)
    Page<TaskInstanceEntity> search(@Param("hostId") Long hostId, @Param("type") TaskType type,
            @Param("name") String name, @Param("status") SubtaskState status, Pageable pageable);
}

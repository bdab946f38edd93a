/*
 * Plain Spring Data repository over the read-only subtask view.
 */
package com.veldevel.ocp.core.metadb.repo.task;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SubtaskInstanceOverviewRepository extends JpaRepository<SubtaskInstanceOverviewEntity, Long> {
}

/*
 * Spring Data repository for check-status rows; CRUD comes from JpaRepository, plus a batch lookup
 * by host id.
 */
package com.veldevel.ocp.compute.checker.entity;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SystemCheckerStatusRepository extends JpaRepository<SystemCheckerStatusEntity, Long> {

    List<SystemCheckerStatusEntity> findByHostIdIn(Collection<Long> hostIds);

}

package com.veldevel.ocp.core.metadb.repo.bindCpuCore;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Plain CRUD repository for CPU core binding configs.
 */
public interface CpuBindCoreConfigRepository extends JpaRepository<CpuBindCoreConfigEntity, Long> {
}

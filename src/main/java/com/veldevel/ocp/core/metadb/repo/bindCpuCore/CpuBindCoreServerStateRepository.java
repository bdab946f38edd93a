package com.veldevel.ocp.core.metadb.repo.bindCpuCore;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Repository for per-server binding state, deleted by server IP.
 */
public interface CpuBindCoreServerStateRepository extends JpaRepository<CpuBindCoreServerStateEntity, Long> {
    /**
     * Matches by IP string, so state rows of every server with that IP are removed in one call.
     */
    @Transactional
    void deleteByServerIp(String serverIp);
}

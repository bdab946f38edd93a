package com.veldevel.ocp.core.metadb.repo.compute.host.repository;

import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostProcessEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

/**
 * Repository for host processes, listed and bulk-deleted by host id.
 */
public interface HostProcessRepository extends JpaRepository<HostProcessEntity, Long> {
    /**
     * Resolves host.id through the join column and loads each matching process.
     */
    List<HostProcessEntity> findAllByHostId(Long hostId);

    // bulk delete: the host row may already be gone
    @Transactional
    @Modifying
    @Query("delete from HostProcessEntity p where p.host.id = ?1")
    void deleteByHostId(Long hostId);
}

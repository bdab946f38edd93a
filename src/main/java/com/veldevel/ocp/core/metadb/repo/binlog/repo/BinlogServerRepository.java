/*
 * Repository for binlog servers, deleted by host id.
 */
package com.veldevel.ocp.core.metadb.repo.binlog.repo;

import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogServerEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

public interface BinlogServerRepository extends JpaRepository<BinlogServerEntity, Long> {
    /**
     * A derived delete loads each matching row before removing it, which needs this transaction.
     */
    @Transactional
    void deleteByHostId(Long hostId);
}

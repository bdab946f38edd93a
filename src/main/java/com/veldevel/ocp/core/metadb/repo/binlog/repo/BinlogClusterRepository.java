/*
 * Repository for binlog clusters with lookup by name.
 */
package com.veldevel.ocp.core.metadb.repo.binlog.repo;

import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogClusterEntity;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface BinlogClusterRepository extends JpaRepository<BinlogClusterEntity, Long> {
    /**
     * Empty when no cluster has the name; Spring Data throws if more than one row matches.
     */
    Optional<BinlogClusterEntity> findByName(String name);
}

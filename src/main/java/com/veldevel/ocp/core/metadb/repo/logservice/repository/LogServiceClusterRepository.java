/*
 * Spring Data lookup of a log service cluster by inner cluster id together with name.
 */
package com.veldevel.ocp.core.metadb.repo.logservice.repository;

import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceClusterEntity;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface LogServiceClusterRepository extends JpaRepository<LogServiceClusterEntity, Long> {
    Optional<LogServiceClusterEntity> findByInnerClusterIdAndName(Long innerClusterId, String name);
}

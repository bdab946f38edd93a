package com.veldevel.ocp.core.metadb.repo.compute.host.repository;

import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostProcessMetaEntity;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Repository for process definitions with lookup by alias.
 */
public interface HostProcessMetaRepository extends JpaRepository<HostProcessMetaEntity, Long> {
    /**
     * Empty when no row has the alias; Spring Data throws if several match.
     */
    Optional<HostProcessMetaEntity> findByAlias(String alias);
}

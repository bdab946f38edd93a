package com.veldevel.ocp.core.metadb.repo.compute.host.repository;

import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostTypeEntity;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Repository for host types with lookup by name.
 */
public interface HostTypeRepository extends JpaRepository<HostTypeEntity, Long> {
    /**
     * Empty when no type has the name; Spring Data throws if several match.
     */
    Optional<HostTypeEntity> findByName(String name);
}

package com.veldevel.ocp.core.metadb.repo.compute.host.repository;

import com.veldevel.ocp.core.metadb.repo.compute.host.entity.VpcEntity;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Repository for VPCs with lookup by name.
 */
public interface VpcRepository extends JpaRepository<VpcEntity, Long> {
    /**
     * Empty when absent; Spring Data throws if several VPCs share the name.
     */
    Optional<VpcEntity> findByName(String name);
}

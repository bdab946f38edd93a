package com.veldevel.ocp.core.metadb.repo.compute.host.repository;

import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostServiceEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Repository for host services.
 */
public interface HostServiceRepository extends JpaRepository<HostServiceEntity, Long> {
    /**
     * Lists every service row with the type and name, across all hosts.
     */
    List<HostServiceEntity> findAllByTypeAndName(HostServiceType type, String name);
}

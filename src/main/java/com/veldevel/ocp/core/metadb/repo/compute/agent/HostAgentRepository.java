package com.veldevel.ocp.core.metadb.repo.compute.agent;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Repository for host agents with lookup by host.
 */
public interface HostAgentRepository extends JpaRepository<HostAgentEntity, Long> {
    /**
     * Resolves through the property path host.id; empty when the host has no agent row.
     */
    Optional<HostAgentEntity> findByHostId(Long hostId);
}

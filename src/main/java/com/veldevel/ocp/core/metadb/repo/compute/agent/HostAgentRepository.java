package com.veldevel.ocp.core.metadb.repo.compute.agent;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

public interface HostAgentRepository extends JpaRepository<HostAgentEntity, Long> {
    Optional<HostAgentEntity> findByHostId(Long hostId);

    // derived delete: removes the managed entity too, so a host loaded with it can be deleted after
    @Transactional
    void deleteByHostId(Long hostId);
}

/*
 * Reads and updates the metadb agent record of a host, looked up by host id. Both update methods
 * set fields on the entity the repository returns and make no save call, relying on the
 * surrounding transaction to write the change. A host with no agent record is skipped without
 * error.
 */
package com.veldevel.ocp.service.compute;

import com.veldevel.ocp.core.constant.compute.HostAgentStatus;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentEntity;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentRepository;

import java.time.OffsetDateTime;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class HostAgentDaoManager {

    @Autowired
    private HostAgentRepository hostAgentRepository;

    /**
     * Records that the agent answered at this time, so it is AVAILABLE again.
     */
    @Transactional
    public void updateLastAvailableTimeWithStatus(Long hostId, OffsetDateTime lastAvailableTime) {
        hostAgentRepository.findByHostId(hostId).ifPresent(agent -> {
            agent.setLastAvailableTime(lastAvailableTime);
            agent.setStatus(HostAgentStatus.AVAILABLE);
        });
    }

    public HostAgentEntity getHostAgentByHostId(long hostId) {
        // Returns null rather than throwing when the host has no agent record.
        return hostAgentRepository.findByHostId(hostId).orElse(null);
    }

    @Transactional
    public void updateStatus(long hostId, HostAgentStatus status) {
        hostAgentRepository.findByHostId(hostId).ifPresent(agent -> agent.setStatus(status));
    }

}

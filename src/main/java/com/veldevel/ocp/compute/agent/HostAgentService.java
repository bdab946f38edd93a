/*
 * Reads and removes a host's agent data in the metadata store and forwards exporter registration.
 * getHostAgentByHostId merges the agent row, if there is one, with the host's process rows. Both
 * delete methods are transactional. deleteHostAgentAndProcesses first removes the agent through
 * the entity model, then deletes every process row of the host with a bulk JPQL query.
 */
package com.veldevel.ocp.compute.agent;

import com.veldevel.ocp.compute.agent.model.HostAgent;
import com.veldevel.ocp.compute.agent.model.HostAgentProcess;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentEntity;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostProcessRepository;
import com.veldevel.ocp.monitor.OcpExporterService;
import com.veldevel.ocp.service.compute.HostAgentDaoManager;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class HostAgentService {

    @PersistenceContext
    private EntityManager entityManager;

    @Autowired
    private HostAgentDaoManager hostAgentDaoManager;

    @Autowired
    private HostAgentRepository hostAgentRepository;

    @Autowired
    private OcpExporterService ocpExporterService;

    @Autowired
    private HostProcessRepository hostProcessRepository;

    /**
     * The agent record of the host (empty when none) with the processes recorded on the host.
     */
    public HostAgent getHostAgentByHostId(long hostId) {
        HostAgent agent = new HostAgent();
        HostAgentEntity entity = hostAgentDaoManager.getHostAgentByHostId(hostId);
        if (entity != null) {
            agent.setVersion(entity.getVersion());
            // A null package id becomes 0, which HostAgent treats as no package recorded.
            agent.setSoftwarePackageId(entity.getSoftwarePackageId() == null ? 0 : entity.getSoftwarePackageId());
            agent.setHomePath(entity.getHomePath());
        }
        // Processes are filled in even when no agent row exists, so a host without an agent still
        // lists its processes.
        agent.setProcesses(hostProcessRepository.findAllByHostId(hostId).stream()
                .map(p -> new HostAgentProcess(p.getStartCommand(), p.getPorts()))
                .collect(Collectors.toList()));
        return agent;
    }

    @Transactional
    public void deleteHostAgent(long hostId) {
        // the host loaded with the agent must drop it too, or the flush refuses the removal
        hostAgentRepository.findByHostId(hostId).ifPresent(agent -> {
            agent.getHost().setAgent(null);
            hostAgentRepository.delete(agent);
        });
    }

    /**
     * Both deletions commit or roll back together. The call to deleteHostAgent is a self-call that
     * bypasses Spring's proxy, so it runs inside this transaction.
     */
    @Transactional
    public void deleteHostAgentAndProcesses(long hostId) {
        deleteHostAgent(hostId);
        // A bulk JPQL delete skips the persistence context, so process entities already loaded in
        // this transaction are not updated by it.
        entityManager.createQuery("delete from HostProcessEntity p where p.host.id = :hostId")
                .setParameter("hostId", hostId)
                .executeUpdate();
    }

    /**
     * Delegates directly to the exporter service with the host id.
     */
    public void registerHostExporter(Long hostId) {
        ocpExporterService.registerByHostId(hostId);
    }

}

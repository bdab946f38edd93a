/*
 * Deletes hosts in two modes. deleteHost is the normal path: it accepts only an AVAILABLE host,
 * marks it DELETING, and removes its host task, CPU core bindings and organization resource
 * without deleting the host row. forceDeleteHost accepts NEW, AVAILABLE or OFFLINE hosts and
 * removes the row at once, along with the host's agent, credential access, exporter registration
 * and CPU core bindings. For non-NEW hosts it also removes the host's services and its OB server,
 * arbitration, proxy and binlog records. deleteHostAndPublishEvent is shared by both switch
 * branches to delete the row and announce it.
 */
package com.veldevel.ocp.compute.host.manager;

import com.veldevel.ocp.compute.agent.HostAgentService;
import com.veldevel.ocp.compute.host.event.DeleteHostEvent;
import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.constant.iam.ResourceType;
import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceRepository;
import com.veldevel.ocp.core.metadb.repo.binlog.repo.BinlogServerRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterOverviewRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObServerRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyServerRepository;
import com.veldevel.ocp.core.security.organization.OrganizationService;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.monitor.OcpExporterService;
import com.veldevel.ocp.service.bindcpucore.dao.CpuCoreBindDaoManager;
import com.veldevel.ocp.service.compute.HostDaoManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class HostDeletingHelper {

    @Autowired
    private HostDaoManager hostDaoManager;
    @Autowired
    private OrganizationService organizationService;
    @Autowired
    private HostRepository hostRepository;
    @Autowired
    private HostAgentService hostAgentService;
    @Autowired
    private HostServiceManagerImpl hostServiceManager;
    @Autowired
    private HostCredentialManagerImpl hostCredentialManager;
    @Autowired
    private ObServerRepository obServerRepository;
    @Autowired
    private ObproxyServerRepository obproxyServerRepository;
    @Autowired
    private HostTaskManager hostTaskManager;
    @Autowired
    private OcpExporterService exporterService;
    @Autowired
    private ArbitrationServiceRepository arbitrationServiceRepository;
    @Autowired
    private ObClusterOverviewRepository obClusterOverviewRepository;
    @Autowired
    private CpuCoreBindDaoManager cpuCoreBindDaoManager;
    @Autowired
    private BinlogServerRepository binlogServerRepository;
    @Autowired
    private ApplicationEventPublisher applicationEventPublisher;

    /**
     * Statuses from which forceDeleteHost may proceed; any other status fails the precondition
     * with COMPUTE_HOST_STATUS_IN_USE.
     */
    private static final List<HostStatus> FORCE_DELETABLE_STATUSES = Arrays.asList(
            HostStatus.NEW,
            HostStatus.AVAILABLE,
            HostStatus.OFFLINE);
    /**
     * The single status from which a normal delete is allowed.
     */
    private static final HostStatus COMMON_DELETABLE_STATUS = HostStatus.AVAILABLE;

    public void deleteHost(HostEntity host) throws IllegalArgumentException {
        // Rejects the host unless it is exactly AVAILABLE, reporting its IP and the required
        // status.
        ExceptionUtils.illegalArgs(
                COMMON_DELETABLE_STATUS == host.getStatus(),
                ErrorCodes.COMPUTE_HOST_STATUS_IN_USE, host.getInnerIpAddress(), COMMON_DELETABLE_STATUS);

        long hostId = host.getId();
        // Captured before the status update so the log line can show where the host came from.
        HostStatus originalStatus = host.getStatus();

        // The host is marked DELETING before its task, CPU core bindings and organization resource
        // are removed; the host row itself is kept.
        hostDaoManager.updateStatus(hostId, HostStatus.DELETING);
        hostTaskManager.deleteHostTask(hostId);
        cpuCoreBindDaoManager.deleteByServerIp(host.getInnerIpAddress());
        organizationService.deleteResource(ResourceType.HOST, host.getId());

        log.info("Deleting host: [{}:{}], from status [{}] to [{}]",
                host.getId(), host.getInnerIpAddress(), originalStatus, host.getStatus());
    }

    public void forceDeleteHost(HostEntity host) throws IllegalArgumentException {
        ExceptionUtils.illegalArgs(
                FORCE_DELETABLE_STATUSES.contains(host.getStatus()),
                ErrorCodes.COMPUTE_HOST_STATUS_IN_USE, host.getInnerIpAddress(),
                FORCE_DELETABLE_STATUSES);

        long hostId = host.getId();
        HostStatus originalStatus = host.getStatus();

        // The switch uses the status captured before any changes, so each branch follows the
        // host's state at call time.
        switch (originalStatus) {
            case NEW:
                // Only a NEW host has its agent-install task cancelled. This branch does not touch
                // services or the OB server, arbitration, proxy or binlog records.
                hostTaskManager.cancelInstallOcpAgentTask(hostId);
                hostAgentService.deleteHostAgent(hostId);
                // The host row is deleted and the event published between the two agent-deletion
                // calls; the same order is used in the other branch.
                deleteHostAndPublishEvent(host);
                hostAgentService.deleteHostAgentAndProcesses(hostId);
                organizationService.deleteResource(ResourceType.HOST, host.getId());
                hostCredentialManager.deleteAllCredentialAccessByHostIdIn(AccessTargetType.HOST,
                        Collections.singletonList(hostId));
                hostCredentialManager.deleteAllCredentialAccessByHostIdIn(AccessTargetType.AGENT,
                        Collections.singletonList(hostId));
                exporterService.offlineByHostId(host.getId());
                cpuCoreBindDaoManager.deleteByServerIp(host.getInnerIpAddress());
                break;

            case AVAILABLE:
            case OFFLINE:
            case SHUTDOWN:
                // Services are removed while the host row still exists, before the row is deleted
                // a few steps later.
                hostServiceManager.removeAllServicesFromHost(host);
                hostAgentService.deleteHostAgent(hostId);
                deleteHostAndPublishEvent(host);
                hostAgentService.deleteHostAgentAndProcesses(hostId);
                organizationService.deleteResource(ResourceType.HOST, host.getId());
                obServerRepository.deleteByHostId(hostId);
                // Arbitration service ids are erased from cluster overviews before the service
                // rows are deleted, so no overview keeps a removed id. For example, if host 9 runs
                // arbitration services 4 and 6, the overview references to 4 and 6 are erased and
                // then both rows are deleted. When the host has none, both steps are skipped.
                List<ArbitrationServiceEntity> allArbitrationServices = arbitrationServiceRepository.findAllByHostIdEquals(hostId);
                if (CollectionUtils.isNotEmpty(allArbitrationServices)) {
                    obClusterOverviewRepository.eraseArbitrationServiceIdIn(allArbitrationServices
                            .stream()
                            .map(ArbitrationServiceEntity::getId)
                            .collect(Collectors.toList()));
                    arbitrationServiceRepository.deleteByHostId(hostId);
                }
                obproxyServerRepository.deleteByHostId(hostId);
                binlogServerRepository.deleteByHostId(hostId);
                hostCredentialManager.deleteAllCredentialAccessByHostIdIn(AccessTargetType.HOST,
                        Collections.singletonList(hostId));
                hostCredentialManager.deleteAllCredentialAccessByHostIdIn(AccessTargetType.AGENT,
                        Collections.singletonList(hostId));
                exporterService.offlineByHostId(host.getId());
                cpuCoreBindDaoManager.deleteByServerIp(host.getInnerIpAddress());
                break;

            // Any status without a case above raises UnexpectedException with COMMON_UNEXPECTED,
            // the status and the host id.
            default:
                ExceptionUtils.throwException(UnexpectedException.class, ErrorCodes.COMMON_UNEXPECTED,
                        originalStatus, "Not allowed to delete host " + hostId);
                break;
        }

        log.info("Force deleting host: [{}:{}], from status [{}] to [{}]",
                host.getId(), host.getInnerIpAddress(), originalStatus, host.getStatus());
    }

    /**
     * The id is read from the entity after the repository delete and carried in the
     * DeleteHostEvent for listeners.
     */
    private void deleteHostAndPublishEvent(HostEntity host) {
        hostRepository.delete(host);
        applicationEventPublisher.publishEvent(new DeleteHostEvent(host.getId()));
    }
}

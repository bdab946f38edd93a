/*
 * Manages the host inventory as a Spring service: it looks up hosts and turns stored entities into
 * enriched models, creates hosts in batches or imports them one at a time, updates, stops, starts
 * and deletes them, and runs checks on hosts through their agents. Reads go through hostDaoManager
 * or the repositories and then through mapToModel, which adds the operating task and status
 * analysis; some reads also attach tags and system-check data. Batch checks submit one task per
 * host to the hostOpsExecutor pool and gather results into thread-safe collections, waiting on a
 * latch or on futures. Writes run in transactions, some also under a distributed lock, and
 * validation runs before any row is saved. Disk usage for a host is read from its recent metrics,
 * not from its agent.
 */
package com.veldevel.ocp.compute.host.service;

import static com.veldevel.ocp.core.i18n.ErrorCodes.COMMON_NOT_FOUND;
import static com.veldevel.ocp.core.i18n.ErrorCodes.COMPUTE_HOST_SAME_IP_PORT_ALREADY_EXISTS;
import static com.veldevel.ocp.core.i18n.ErrorCodes.COMPUTE_HOST_STATUS_IN_USE;
import static com.veldevel.ocp.core.util.ExceptionUtils.illegalArgs;
import static com.veldevel.ocp.core.util.ExceptionUtils.newException;
import static com.veldevel.ocp.core.util.ExceptionUtils.notFound;
import static com.veldevel.ocp.core.util.ExceptionUtils.require;
import static com.veldevel.ocp.core.util.ExceptionUtils.unExpected;

import com.google.common.collect.Lists;
import com.veldevel.ocp.common.host.HostInfoHelper;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.lang.Pair;
import com.veldevel.ocp.common.unit.DataSize;
import com.veldevel.ocp.common.util.IPUtils;
import com.veldevel.ocp.common.version.CheckVersionHelper;
import com.veldevel.ocp.common.version.Version;
import com.veldevel.ocp.compute.agent.HostAgentService;
import com.veldevel.ocp.compute.checker.SystemCheckerService;
import com.veldevel.ocp.compute.checker.entity.SystemCheckerStatusEntity;
import com.veldevel.ocp.compute.checker.model.StatusInfo;
import com.veldevel.ocp.compute.host.HostCheckManager;
import com.veldevel.ocp.compute.host.HostProcessService;
import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.compute.host.event.DeleteHostEvent;
import com.veldevel.ocp.compute.host.manager.AgentShellExecuteHints;
import com.veldevel.ocp.compute.host.manager.CreateHostTaskParam;
import com.veldevel.ocp.compute.host.manager.HostCredentialManagerImpl;
import com.veldevel.ocp.compute.host.manager.HostDeletingHelper;
import com.veldevel.ocp.compute.host.manager.HostManagerImpl;
import com.veldevel.ocp.compute.host.manager.HostOverviewDaoManager;
import com.veldevel.ocp.compute.host.manager.HostStatusAnalyzeService;
import com.veldevel.ocp.compute.host.manager.HostTagManager;
import com.veldevel.ocp.compute.host.manager.HostTaskManager;
import com.veldevel.ocp.compute.host.model.BatchCheckHostDirectoryResponse;
import com.veldevel.ocp.compute.host.model.BatchCheckHostUserExistsResponse;
import com.veldevel.ocp.compute.host.model.CheckHostDirectoryPermissionsResult;
import com.veldevel.ocp.compute.host.model.CheckHostDirectoryResult;
import com.veldevel.ocp.compute.host.model.CheckHostDirectorySinglePermissionResult;
import com.veldevel.ocp.compute.host.model.CheckHostPortOccupiedResult;
import com.veldevel.ocp.compute.host.model.CheckHostUserExistsResult;
import com.veldevel.ocp.compute.host.param.BatchCheckHostDirectoryRequest;
import com.veldevel.ocp.compute.host.param.BatchCheckHostUserExistsRequest;
import com.veldevel.ocp.compute.host.param.BatchCheckPortOccupiedRequest;
import com.veldevel.ocp.compute.host.param.BatchCreateHostRequest;
import com.veldevel.ocp.compute.host.param.BatchDeleteHostRequest;
import com.veldevel.ocp.compute.host.param.FindHostParams;
import com.veldevel.ocp.compute.host.param.ImportHostRequest;
import com.veldevel.ocp.compute.host.param.QueryHostParams;
import com.veldevel.ocp.compute.host.param.UpdateHostRequest;
import com.veldevel.ocp.compute.host.util.ModelConverter;
import com.veldevel.ocp.compute.vpc.VpcService;
import com.veldevel.ocp.core.common.idempotent.Idempotent;
import com.veldevel.ocp.core.constant.compute.HostAgentStatus;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.constant.iam.ResourceType;
import com.veldevel.ocp.core.constant.parameter.ServiceType;
import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.i18n.I18nService;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostTypeEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.IdcEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.RegionEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.VpcEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostOverviewRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostTypeRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.IdcRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.RegionRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.VpcRepository;
import com.veldevel.ocp.core.metadb.repo.tag.TagResourceAction;
import com.veldevel.ocp.core.metadb.repo.tag.TagResourceType;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.model.credential.SshSecret;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.core.model.host.HostDirectory;
import com.veldevel.ocp.core.model.host.HostOverview;
import com.veldevel.ocp.core.model.host.HostTag;
import com.veldevel.ocp.core.model.host.RemoteHostInfo;
import com.veldevel.ocp.core.operation.status.model.StatusAnalysis;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.security.AuthenticationFacade;
import com.veldevel.ocp.core.security.organization.OrganizationResourceManager;
import com.veldevel.ocp.core.security.organization.OrganizationService;
import com.veldevel.ocp.core.security.util.ResourceFilterHelper;
import com.veldevel.ocp.core.tag.TagHelper;
import com.veldevel.ocp.core.tag.TagService;
import com.veldevel.ocp.core.tag.model.Tag;
import com.veldevel.ocp.core.tag.model.TagResourceMapping;
import com.veldevel.ocp.core.tag.param.ResourceTagRequest;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.util.AgentResourceValidationUtils;
import com.veldevel.ocp.executor.exception.HttpRequestFailedException;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.compute.CheckPortOccupiedResult;
import com.veldevel.ocp.executor.model.compute.HostInfo;
import com.veldevel.ocp.executor.model.compute.HostInfoResult;
import com.veldevel.ocp.executor.model.compute.HostNicSpeedInfoResult;
import com.veldevel.ocp.executor.model.compute.request.CheckPortOccupiedRequest;
import com.veldevel.ocp.executor.model.compute.request.GetNicSpeedRequest;
import com.veldevel.ocp.executor.model.file.HostDirectoryPermission;
import com.veldevel.ocp.executor.model.file.HostDirectoryPermissionCheckResult;
import com.veldevel.ocp.executor.model.system.UserInfo;
import com.veldevel.ocp.executor.model.system.request.CheckCommandExistsRequest;
import com.veldevel.ocp.executor.model.system.request.CheckUserExistsRequest;
import com.veldevel.ocp.monitor.MetricService;
import com.veldevel.ocp.monitor.model.MetricValues;
import com.veldevel.ocp.monitor.model.TopMetricValues;
import com.veldevel.ocp.monitor.param.MetricQueryParams;
import com.veldevel.ocp.monitor.param.MetricQueryStringParams;
import com.veldevel.ocp.service.common.DistributedLock;
import com.veldevel.ocp.service.compute.AgentInstallationTaskService;
import com.veldevel.ocp.service.compute.HostDaoManager;
import com.veldevel.ocp.service.operation.OperationAlarmService;
import com.veldevel.ocp.service.operation.model.CreateAlarmParams;
import com.veldevel.ocp.service.parameter.ConfigParameterService;
import com.veldevel.ocp.storage.softwarepackage.model.SoftwarePackageMeta;

import java.nio.file.Paths;
import java.time.OffsetDateTime;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Collaborators for persistence, agents, credentials, tags, metrics and tasks are field-injected;
 * only the transaction manager arrives through the constructor, since transactionTemplate is built
 * from it.
 */
@Service
@Slf4j
public class HostServiceImpl implements HostService {

    /**
     * Metric names sent in the disk query; the same strings are the keys getLatestData uses to
     * read values out of each data point, so renaming one changes both the query and the lookup.
     */
    private static final String METRIC_HOST_DISK_USED = "host_disk_used";
    private static final String METRIC_HOST_DISK_TOTAL = "host_disk_total";

    @Autowired
    private OrganizationService organizationService;
    @Autowired
    private ApplicationEventPublisher applicationEventPublisher;
    @Autowired
    private PropertyManager propertyManager;

    @Autowired
    private RegionRepository regionRepository;

    @Autowired
    private IdcRepository idcRepository;

    @Autowired
    private HostTypeRepository hostTypeRepository;

    @Autowired
    private HostRepository hostRepository;

    @Autowired
    private HostOverviewRepository hostOverviewRepository;
    @Autowired
    private HostOverviewDaoManager hostOverviewDaoManager;

    @Autowired
    private HostManagerImpl hostManager;
    @Autowired
    private HostAgentService hostAgentService;

    @Autowired
    private ModelConverter modelConverter;

    @Autowired
    private HostCredentialManagerImpl hostCredentialManager;

    @Autowired
    private SystemCheckerService systemCheckerService;

    @Autowired
    private HostTaskManager hostTaskManager;

    @Autowired
    private AuthenticationFacade authenticationFacade;
    @Autowired
    private MetricService metricService;

    @Autowired
    private AgentInstallationTaskService agentInstallationTaskService;

    @Autowired
    private I18nService i18nService;

    @Autowired
    private VpcService vpcService;

    @Autowired
    private HostOperationServiceImpl hostOperationService;

    @Autowired
    private HostDaoManager hostDaoManager;

    @Autowired
    private OperationAlarmService operationAlarmService;

    @Autowired
    private HostOperationTaskFinder hostOperationTaskFinder;

    @Autowired
    private HostStatusAnalyzeService hostStatusAnalyzeService;

    @Autowired
    private HostDeletingHelper hostDeletingHelper;

    @Autowired
    private HostTagManager hostTagManager;

    @Autowired
    private HostCheckManager hostCheckManager;

    @Autowired
    private TagService tagService;

    @Autowired
    private OrganizationResourceManager organizationResourceManager;

    @Autowired
    private ConfigParameterService configParameterService;

    @Autowired
    private ResourceFilterHelper resourceFilterHelper;

    @Autowired
    private RemoteExecutorFactory remoteExecutorFactory;

    @Autowired
    private HostProcessService hostProcessService;

    @Autowired
    private VpcRepository vpcRepository;

    /**
     * Pool shared by every batch check in this class: each host gets one submitted task while the
     * caller blocks until the tasks finish or a wait expires, so a busy pool delays all of those
     * requests together.
     */
    @Autowired
    @Qualifier("hostOpsExecutor")
    private ThreadPoolTaskExecutor hostOpsExecutor;

    /**
     * Programmatic transaction used by innerBatchCreateHost; with the default propagation it joins
     * a transaction already open on the calling thread instead of starting a separate one, so the
     * inserted hosts commit or roll back with the caller.
     */
    private final TransactionTemplate transactionTemplate;

    public HostServiceImpl(PlatformTransactionManager transactionManager) {
        this.transactionTemplate = new TransactionTemplate(transactionManager);
    }

    /**
     * Loads the entity through hostDaoManager, enriches it in mapToModel, then attaches tags;
     * findHosts and the status, service and address lookups below skip the tag step.
     */
    @Override
    public Host findHost(long id) {
        Host host = mapToModel(hostDaoManager.findHostEntity(id));
        attachTag(host);
        return host;
    }

    /**
     * Existence test only, with no mapping; the batch checks use it to drop unknown ids quietly
     * instead of failing the whole request.
     */
    public boolean hostExists(long id) {
        return hostRepository.findById(id).isPresent();
    }

    /**
     * Ids with no row are simply absent from the result, so the list can be shorter than idList;
     * tags are not attached.
     */
    public List<Host> findHosts(Collection<Long> idList) {
        return hostRepository.findAllById(idList).stream().map(this::mapToModel).collect(Collectors.toList());
    }

    /**
     * Parses a filter entry of the form type:id. For "T:12" the pair is (T, 12); "T" with no colon
     * fails on splits[1], "T:x" fails in parseLong, and either failure, like a null entry, is
     * rethrown as COMMON_ILLEGAL_ARGUMENT naming serviceTypeAndId. Extra segments are ignored, so
     * "T:12:9" also yields (T, 12).
     */
    private Pair<String, Long> getServiceTypeAndId(String serviceTypeAndId) {
        Long id = 0L;
        String type = "";
        try {
            String[] splits = serviceTypeAndId.split(":");
            type = splits[0];
            id = Long.parseLong(splits[1]);
        } catch (Exception e) {
            throw new IllegalArgumentException(ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "serviceTypeAndId");
        }
        return new Pair<>(type, id);
    }

    public List<Host> findHosts(FindHostParams params) {
        return hostDaoManager.findAll(params).stream().map(this::mapToModel).collect(Collectors.toList());
    }

    /**
     * Filters one page after it has been loaded: hosts whose service tags miss a requested type:id
     * filter are dropped, and the rest receive system-check status, host tags and resource tags.
     * The reported total is the database total minus the hosts skipped on this page only, so with
     * 50 matching rows, a page of 10 and 3 skipped, the page holds 7 hosts and reports 47.
     */
    @Override
    public Page<Host> findAll(QueryHostParams params, Pageable pageable) {
        Page<Host> hosts = hostDaoManager.findAll(params, pageable).map(this::mapToModel);
        List<Host> filteredHosts = new ArrayList<>();

        Map<String, List<Long>> serviceTypeToIds = getServiceTypeToIds(params);
        long skipCnt = 0;
        List<Long> allHostIds = hosts.stream().map(Host::getId).collect(Collectors.toList());
        // System-check status is fetched in one call for every id on the page rather than per
        // host; a host with no entry passes null into mapCheckSystemInfo.
        Map<Long, SystemCheckerStatusEntity> hostIdToSystemCheckerStatusMap =
                systemCheckerService.getSystemCheckerStatus(allHostIds);
        for (Host host : hosts) {
            // Host tags are derived from the host's services once and reused both for the filter
            // decision and for the returned model.
            List<HostTag> hostTags = hostTagManager.getTags(host.getServices());
            if (!shouldSkipHost(hostTags, serviceTypeToIds)) {
                mapCheckSystemInfo(host, hostIdToSystemCheckerStatusMap.get(host.getId()));
                host.setHostTags(hostTags);
                filteredHosts.add(host);
            } else {
                skipCnt++;
            }
        }
        attachTags(filteredHosts);
        return new PageImpl<>(filteredHosts, pageable, hosts.getTotalElements() - skipCnt);
    }

    /**
     * Groups the type:id filters by type, so ["A:1", "A:2", "B:5"] becomes {A: [1, 2], B: [5]}. A
     * null list gives an empty map, which makes shouldSkipHost keep every host.
     */
    private Map<String, List<Long>> getServiceTypeToIds(QueryHostParams params) {
        Map<String, List<Long>> serviceTypeToIds = new HashMap<>();
        if (params.getServiceTypeAndIdList() != null) {
            for (String serviceTypeAndId : params.getServiceTypeAndIdList()) {
                Pair<String, Long> pair = getServiceTypeAndId(serviceTypeAndId);
                serviceTypeToIds.computeIfAbsent(pair.getLeft(), k -> new ArrayList<>()).add(pair.getRight());
            }
        }
        return serviceTypeToIds;
    }

    /**
     * Skips a host when, for any filtered type with at least one id, none of the host's cluster
     * ids of that type is among the requested ids. Filters of different types therefore all have
     * to match: with {A: [1], B: [5]} a host needs both. Example: for {A: [5, 6]} a host whose A
     * tag carries cluster 7 is skipped, while one carrying 6 is kept.
     */
    private boolean shouldSkipHost(List<HostTag> hostTags, Map<String, List<Long>> serviceTypeToIds) {
        return serviceTypeToIds.entrySet().stream().anyMatch(entry -> {
            HostServiceType serviceType = HostServiceType.fromValue(entry.getKey());
            List<Long> queryIds = entry.getValue();

            // Cannot arise from getServiceTypeToIds, which adds an id whenever it creates a list,
            // but keeps a type with no ids from rejecting every host.
            if (queryIds.isEmpty()) {
                return false;
            }

            Set<Long> hostTagIds = getHostTagIdsByServiceType(hostTags, serviceType);
            return !CollectionUtils.containsAny(hostTagIds, queryIds);
        });
    }

    /**
     * Takes, from each tag of the given type, the cluster id field that belongs to that type;
     * types outside the four handled cases map to null and are filtered out, so their set is empty
     * and, with a non-empty id filter, the host is skipped. A null tag list is treated as empty.
     */
    private Set<Long> getHostTagIdsByServiceType(List<HostTag> hostTags, HostServiceType serviceType) {
        return Optional.ofNullable(hostTags).orElse(Collections.emptyList()).stream()
                .filter(t -> serviceType.equals(t.getType()))
                .map(t -> {
                    switch (serviceType) {
                        case OB_CLUSTER:
                            return t.getClusterId();
                        case OB_PROXY:
                            return t.getObproxyClusterId();
                        case BINLOG_SERVICE:
                            return t.getBinlogClusterId();
                        case LOG_SERVICE:
                            return t.getLogserviceClusterId();
                        default:
                            return null;
                    }
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    /**
     * Copies task id, status, risky count and product types from the status systemCheckerService
     * computes; statusEntity is null when the page lookup had no entry for this host.
     */
    private void mapCheckSystemInfo(Host host, SystemCheckerStatusEntity statusEntity) {
        StatusInfo statusInfo = systemCheckerService.getStatusByHostId(statusEntity);
        host.setCheckSystemInfoTaskId(statusInfo.getTaskId());
        host.setCheckSystemInfoStatus(statusInfo.getStatus());
        host.setCheckSystemInfoRiskyCount(statusInfo.getRiskyCount());
        host.setCheckSystemInfoProductTypes(statusInfo.getProductTypes());
    }

    /**
     * Reuses the batch path with a one-element list, so a single host also costs exactly one
     * mapping query.
     */
    private void attachTag(Host host) {
        attachTags(Collections.singletonList(host));
    }

    /**
     * Loads tag mappings for all given hosts in one query and groups them by resource id. When
     * none of the hosts has any mapping the method returns early and leaves tags untouched;
     * otherwise a host with no mapping receives null from the map.
     */
    private void attachTags(List<Host> hosts) {
        List<Long> hostIds = hosts.stream().map(Host::getId).collect(Collectors.toList());
        List<TagResourceMapping> mappingList =
                tagService.findTagMappingByResourceIdAndType(hostIds, TagResourceType.HOST);
        if (CollectionUtils.isEmpty(mappingList)) {
            return;
        }
        Map<Long, List<Tag>> resourceId2TagsMap = TagHelper.getResourceId2TagsMap(mappingList);
        for (Host host : hosts) {
            List<Tag> tags = resourceId2TagsMap.get(host.getId());
            host.setTags(tags);
        }
    }

    /**
     * Reads the whole overview table with no filter or paging, giving the same result as
     * findAll().
     */
    public List<HostOverview> findOverviewHosts() {
        return hostOverviewRepository.findAll().stream()
                .map(h -> modelConverter.mapToModel(h))
                .collect(Collectors.toList());
    }

    @Override
    public List<HostOverview> findAll() {
        return hostOverviewRepository.findAll().stream()
                .map(h -> modelConverter.mapToModel(h))
                .collect(Collectors.toList());
    }

    /**
     * Returns an empty list without querying when hostIds is null or empty.
     */
    public List<HostOverview> findAllByHostIds(Collection<Long> hostIds) {
        if (CollectionUtils.isEmpty(hostIds)) {
            return Collections.emptyList();
        }
        return hostOverviewRepository.findAllById(hostIds).stream()
                .map(h -> modelConverter.mapToModel(h))
                .collect(Collectors.toList());
    }

    /**
     * Hosts in ONLINE or AVAILABLE status, excluding those bound to any listed service type, read
     * unpaged so the whole result is loaded and mapped at once.
     */
    public List<Host> findAvailableHosts(List<HostServiceType> excludedServiceTypeList) {
        return hostDaoManager.findByStatusAndExcludedServiceType(Arrays.asList(HostStatus.ONLINE, HostStatus.AVAILABLE),
                excludedServiceTypeList, Pageable.unpaged())
                .map(this::mapToModel).getContent();
    }

    /**
     * Reads every host bound to the named service of this type in one unpaged query and maps each
     * through mapToModel.
     */
    public List<Host> findByServiceTypeAndServiceNameNoAuth(HostServiceType serviceType, String serviceName) {
        return hostDaoManager.findByServiceTypeAndServiceName(serviceType, serviceName, Pageable.unpaged())
                .map(this::mapToModel).getContent();
    }

    /**
     * Overview counterpart of the lookup above, converted directly by modelConverter without the
     * operating-task and status enrichment of mapToModel.
     */
    public List<HostOverview> findOverviewByServiceTypeAndServiceName(HostServiceType serviceType, String serviceName) {
        return hostOverviewDaoManager.findByServiceTypeAndServiceName(serviceType, serviceName, Pageable.unpaged())
                .map(h -> modelConverter.mapToModel(h)).getContent();
    }

    public Page<Host> findByStatus(List<HostStatus> statusList, Pageable pageable) {
        return hostDaoManager.findByStatus(statusList, pageable).map(this::mapToModel);
    }

    /**
     * Exact match on inner address and SSH port; when no row matches, the NotFoundException
     * message carries the address passed through IPUtils.warpIP together with the port.
     */
    public Host findByInnerIpAddressAndSshPort(String hostIpAddr, int sshPort) {
        HostEntity host = hostRepository.findByInnerIpAddressAndSshPort(hostIpAddr, sshPort)
                .orElseThrow(() -> newException(NotFoundException.class, ErrorCodes.COMPUTE_HOST_IP_PORT_NOT_FOUND,
                        IPUtils.warpIP(hostIpAddr), sshPort));
        return mapToModel(host);
    }

    /**
     * Requires exactly one host with this address across all VPCs and ports: none fails with
     * COMPUTE_HOST_IP_NOT_FOUND, two or more with COMPUTE_HOST_IP_NOT_UNIQUE.
     */
    @Deprecated
    public Host findByInnerIpAddress(String hostIpAddress) {
        List<HostEntity> hosts = hostRepository.findByInnerIpAddress(hostIpAddress);
        notFound(!CollectionUtils.isEmpty(hosts), ErrorCodes.COMPUTE_HOST_IP_NOT_FOUND, hostIpAddress);
        unExpected(hosts.size() == 1, ErrorCodes.COMPUTE_HOST_IP_NOT_UNIQUE, hostIpAddress);
        return mapToModel(hosts.get(0));
    }

    /**
     * Same uniqueness rule scoped to one VPC: zero matches fail as not found, and more than one,
     * for example the same address with two SSH ports, fails as not unique.
     */
    public Host findByVpcIdAndInnerIpAddress(Long vpcId, String hostIpAddress) {
        List<HostEntity> hosts = hostDaoManager.findByVpcIdAndIp(vpcId, hostIpAddress);
        notFound(!CollectionUtils.isEmpty(hosts), ErrorCodes.COMPUTE_HOST_IP_NOT_FOUND, HostEntity.class, hostIpAddress);
        unExpected(hosts.size() == 1, ErrorCodes.COMPUTE_HOST_VPC_ID_AND_IP_NOT_UNIQUE, vpcId, hostIpAddress);
        return mapToModel(hosts.get(0));
    }

    /**
     * Variant that accepts several hosts on one address in the VPC and returns them all, still
     * failing when there is none.
     */
    public List<Host> findListByVpcIdAndInnerIpAddress(Long vpcId, String hostIpAddress) {
        List<HostEntity> hosts = hostDaoManager.findByVpcIdAndIp(vpcId, hostIpAddress);
        notFound(!CollectionUtils.isEmpty(hosts), ErrorCodes.COMPUTE_HOST_IP_NOT_FOUND, HostEntity.class, hostIpAddress);
        return hosts.stream().map(this::mapToModel).collect(Collectors.toList());
    }

    /**
     * Adds the SSH port to the VPC and address match; more than one row still fails as not unique.
     */
    public Host findByVpcIdAndInnerIpAddressAndSshPort(Long vpcId, String hostIpAddress, Integer sshPort) {
        List<HostEntity> hosts = hostDaoManager.findByVpcIdAndIpAndSshPort(vpcId, hostIpAddress, sshPort);
        notFound(!CollectionUtils.isEmpty(hosts), ErrorCodes.COMPUTE_HOST_IP_NOT_FOUND, HostEntity.class, hostIpAddress);
        unExpected(hosts.size() == 1, ErrorCodes.COMPUTE_HOST_VPC_ID_AND_IP_NOT_UNIQUE, vpcId, hostIpAddress);
        return mapToModel(hosts.get(0));
    }

    /**
     * Lookup by VPC name instead of id; absence comes back as an empty Optional rather than an
     * exception.
     */
    public Optional<Host> findByVpcAndIpAddressAndSshPort(String vpcName, String ipAddress, Integer sshPort) {
        Optional<HostEntity> optional = hostDaoManager.findByVpcAndIpAndSshPort(vpcName, ipAddress, sshPort);
        return optional.map(this::mapToModel);
    }

    /**
     * No port or VPC filter, so an address present on several hosts yields each of them.
     */
    public List<Host> findByInnerIpAddressIn(List<String> hostIpAddressList) {
        List<HostEntity> hosts = hostRepository.findAllByInnerIpAddressIn(hostIpAddressList);
        return hosts.stream().map(this::mapToModel).collect(Collectors.toList());
    }

    /**
     * Validates agent quotas and ports, creates the host rows through innerBatchCreateHost, then
     * starts one creation task per new host carrying the shared credential, agent ports and
     * quotas. The lock key is the request hash, so only requests with an equal hash share one
     * lock; the row inserts and task creation run in one transaction.
     */
    @DistributedLock(name = "batch-create-host-", key = "#request.hashCode()")
    @Transactional
    public List<TaskInstance> batchCreateHost(BatchCreateHostRequest request) throws IllegalArgumentException,
            NotFoundException {
        // check quota
        validateAgentResourceQuotas(request.getMonagentCpuQuota(), request.getMonagentMemoryQuota());
        // check agent port duplicate
        AgentResourceValidationUtils.validateAgentPorts(
                request.getMgragentPort(), request.getMonagentPort());
        // Rows exist with status NEW before any task is created; each task takes the host id,
        // address and SSH port from the saved model.
        List<Host> createdHosts = innerBatchCreateHost(request);
        List<TaskInstance> taskInstances = Lists.newArrayList();
        for (Host host : createdHosts) {
            CreateHostTaskParam param = CreateHostTaskParam.builder()
                    .hostId(host.getId())
                    .ip(host.getInnerIpAddress())
                    .port(host.getSshPort())
                    .credentialId(request.getCredentialId())
                    .mgragentPort(request.getMgragentPort())
                    .monagentPort(request.getMonagentPort())
                    .monagentCpuQuota(request.getMonagentCpuQuota())
                    .monagentMemoryQuota(request.getMonagentMemoryQuota())
                    .build();
            TaskInstance taskInstance = hostTaskManager.createHostTask(param);
            taskInstances.add(taskInstance);
            log.info("Batch creating host: [{}:{}], current status [{}]", host.getId(),
                    host.getInnerIpAddress(), host.getStatus());
        }
        return taskInstances;
    }

    /**
     * Runs one check per host on hostOpsExecutor and waits without a timeout. If a check throws,
     * it is logged, the latch is still counted down in finally, and that host is absent from the
     * result map. An interrupted wait is logged and the partial map is returned.
     */
    public Map<Long, Boolean> batchCheckCommandOnHosts(List<Long> hostIds, String command) {
        Map<Long, Boolean> result = new ConcurrentHashMap<>();
        // The latch count equals the number of ids, so an empty list returns an empty map at once;
        // each task counts down exactly once because the decrement is in finally.
        CountDownLatch countDownLatch = new CountDownLatch(hostIds.size());
        for (Long hostId : hostIds) {
            hostOpsExecutor.submit(() -> {
                try {
                    AgentExecutor executor = remoteExecutorFactory.createAgentExecutor(hostId);
                    // ConcurrentHashMap rejects null values, so a null flag from the agent throws
                    // on put, is logged by the catch, and leaves the host out of the map.
                    Boolean exists = executor.commandExists(new CheckCommandExistsRequest(command));
                    result.put(hostId, exists);
                } catch (Exception e) {
                    log.warn(e.getMessage(), e);
                } finally {
                    countDownLatch.countDown();
                }
            });
        }
        try {
            countDownLatch.await();
        } catch (Exception e) {
            log.warn("countDownLatch.await() failed!", e);
        }
        return result;
    }

    /**
     * Same fan-out and unbounded wait as batchCheckCommandOnHosts, with the agent's user-exists
     * flag as the value; a host whose check throws is missing from the map.
     */
    public Map<Long, Boolean> batchCheckUserOnHosts(List<Long> hostIds, String user) {
        Map<Long, Boolean> result = new ConcurrentHashMap<>();
        CountDownLatch countDownLatch = new CountDownLatch(hostIds.size());
        for (Long hostId : hostIds) {
            hostOpsExecutor.submit(() -> {
                try {
                    AgentExecutor executor = remoteExecutorFactory.createAgentExecutor(hostId);
                    UserInfo userInfo = executor.userExists(new CheckUserExistsRequest(user));
                    result.put(hostId, userInfo.getExists());
                } catch (Exception e) {
                    log.warn(e.getMessage(), e);
                } finally {
                    countDownLatch.countDown();
                }
            });
        }
        try {
            countDownLatch.await();
        } catch (Exception e) {
            log.warn("countDownLatch.await() failed!", e);
        }
        return result;
    }

    /**
     * Fails only when some host reports false; hosts absent from the map, because their check
     * threw or the wait was interrupted, are not counted. Each failing host is reloaded with
     * findHost to build an address:port name for the error message.
     */
    public void validateCommandExistsOnHosts(List<Long> hostIds, String command) {
        Map<Long, Boolean> checkResult = batchCheckCommandOnHosts(hostIds, command);
        List<String> failedHosts = new ArrayList<>();
        Boolean passed = true;
        for (Long hostId : checkResult.keySet()) {
            // Map values cannot be null, since ConcurrentHashMap refuses them, so this unboxing
            // cannot throw.
            if (!checkResult.get(hostId)) {
                Host host = findHost(hostId);
                failedHosts.add(IPUtils.serverName(host.getInnerIpAddress(), host.getSshPort()));
                passed = false;
            }
        }
        unExpected(passed, ErrorCodes.COMPUTE_HOST_COMMAND_NOT_EXIST, command, failedHosts);
    }

    /**
     * Mirror of validateCommandExistsOnHosts for a user account; the error lists each failing host
     * by address and SSH port.
     */
    public void validateUserExistsOnHosts(List<Long> hostIds, String user) {
        Map<Long, Boolean> checkResult = batchCheckUserOnHosts(hostIds, user);
        List<String> failedHosts = new ArrayList<>();
        Boolean passed = true;
        for (Long hostId : checkResult.keySet()) {
            if (!checkResult.get(hostId)) {
                Host host = findHost(hostId);
                failedHosts.add(IPUtils.serverName(host.getInnerIpAddress(), host.getSshPort()));
                passed = false;
            }
        }
        unExpected(passed, ErrorCodes.COMPUTE_HOST_USER_NOT_EXIST, user, failedHosts);
    }

    /**
     * Rejects the whole request if any directory is relative, checks READ access to all listed
     * hosts, drops ids with no host row, then tests every directory and permission on each
     * remaining host in parallel and waits without a timeout. The response is always marked
     * successful; individual failures travel inside the per-permission results.
     */
    public BatchCheckHostDirectoryResponse batchCheckHostDirectoryPermissions(BatchCheckHostDirectoryRequest request) {
        // Paths.get uses the server's default file system, so "data/log" is rejected as relative
        // while "/data/log" passes; the offending entries are passed into the error.
        List<HostDirectory> illegalDirectoryArgs =  request.getTestDirectoryList().stream()
                .filter(hostDirectory -> !Paths.get(hostDirectory.getDirectory()).isAbsolute())
                .collect(Collectors.toList());
        illegalArgs(CollectionUtils.isEmpty(illegalDirectoryArgs),
                ErrorCodes.COMPUTE_HOST_PATH_INVALID, illegalDirectoryArgs);
        // Access is validated against the full requested list, including ids dropped just below as
        // non-existent.
        resourceFilterHelper.validateResourcesAccessible("HOST:READ", request.getHostIdList(), id -> id);
        List<Long> validHostIdList = request.getHostIdList().stream()
                .filter(this::hostExists)
                .collect(Collectors.toList());
        log.info("validHostIdList={}", validHostIdList);
        List<CheckHostDirectoryResult> results = new CopyOnWriteArrayList<>();
        CountDownLatch countDownLatch = new CountDownLatch(validHostIdList.size());
        for (Long hostId : validHostIdList) {
            hostOpsExecutor.submit(() -> {
                try {
                    // Errors per permission are caught inside checkHostDirectoryPermissions; if
                    // something outside those catches throws, such as the address lookup, finally
                    // still counts down and that host has no entry in results.
                    CheckHostDirectoryResult result = checkHostDirectoryPermissions(
                            hostId, request.getUsername(),
                            request.getTestDirectoryList(), request.getPermissionList(), request.isOnlyExistedAncestor());
                    results.add(result);
                } finally {
                    countDownLatch.countDown();
                }
            });
        }
        try {
            countDownLatch.await();
        } catch (Exception e) {
            log.warn("countDownLatch.await() failed!", e);
        }
        // results may be empty if there is no valid host in the request
        return BatchCheckHostDirectoryResponse.builder().successful(true).testResults(results).build();
    }

    /**
     * Same flow as the directory check, but the wait is capped at 10 seconds; after a timeout the
     * response is built from the results that have arrived, still marked successful, and hosts
     * whose checks have not finished are missing from it.
     */
    public BatchCheckHostUserExistsResponse batchCheckHostUserExists(BatchCheckHostUserExistsRequest request) {
        resourceFilterHelper.validateResourcesAccessible("HOST:READ", request.getHostIdList(), id -> id);
        List<Long> validHostIdList = request.getHostIdList().stream()
                .filter(this::hostExists)
                .collect(Collectors.toList());
        log.info("validHostIdList={}", validHostIdList);
        List<CheckHostUserExistsResult> results = new CopyOnWriteArrayList<>();
        CountDownLatch countDownLatch = new CountDownLatch(validHostIdList.size());
        for (Long hostId : validHostIdList) {
            hostOpsExecutor.submit(() -> {
                try {
                    CheckHostUserExistsResult result = checkHostUserExists(hostId, request.getUsername());
                    results.add(result);
                } finally {
                    countDownLatch.countDown();
                }
            });
        }
        try {
            // The boolean returned by await is ignored, so a timeout is not reported; only an
            // interrupt reaches the catch and is logged.
            countDownLatch.await(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            log.warn("countDownLatch.await() failed!", e);
        }
        return BatchCheckHostUserExistsResponse.builder().successful(true).testResults(results).build();
    }

    /**
     * Submits one port check per host, then reads the futures in request order with up to 10
     * seconds on each get; since each wait starts after the previous one returns, the total wait
     * can exceed 10 seconds. The first failure aborts the batch: an OcpException thrown inside a
     * task is rethrown as is, while a timeout, interrupt or other error is logged and raised as
     * COMMON_UNEXPECTED. Remaining tasks are not cancelled.
     */
    public List<CheckHostPortOccupiedResult> batchCheckPortOccupied(BatchCheckPortOccupiedRequest request) {
        log.info("Batch check host ports occupied, request:{}", request);
        List<Integer> portList = request.getPortList();
        List<Long> hostIdList = request.getHostIdList();
        resourceFilterHelper.validateResourcesAccessible("HOST:READ", hostIdList, id -> id);
        List<CheckHostPortOccupiedResult> resultList = Lists.newArrayList();
        try {
            List<Future<CheckHostPortOccupiedResult>> futureList = Lists.newArrayList();
            for (Long hostId : hostIdList) {
                Future<CheckHostPortOccupiedResult> future =
                        hostOpsExecutor.submit(() -> checkHostPortOccupied(hostId, portList));
                futureList.add(future);
            }
            for (Future<CheckHostPortOccupiedResult> future : futureList) {
                resultList.add(future.get(10, TimeUnit.SECONDS));
            }
        } catch (Exception ex) {
            // ExecutionException wraps what the task threw, so unwrapping keeps domain errors with
            // their own code instead of turning them into COMMON_UNEXPECTED.
            if (ex instanceof ExecutionException && ex.getCause() instanceof OcpException) {
                throw (OcpException)ex.getCause();
            } else {
                log.error("Failed to check host ports occupied", ex);
                require(false, ErrorCodes.COMMON_UNEXPECTED, ex.getCause(), ex.getMessage());
            }
        }
        log.info("Success check host ports occupied, result:{}", resultList);
        return resultList;
    }

    /**
     * Loads the entity first so its address is available for the result and for error translation;
     * an agent HTTP failure goes to AgentShellExecuteHints.translateOrIgnore with that address
     * and, if that call returns, is rethrown unchanged.
     */
    private CheckHostPortOccupiedResult checkHostPortOccupied(Long hostId, List<Integer> portList) {
        HostEntity host = hostDaoManager.findHostEntity(hostId);
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
        CheckPortOccupiedRequest request = CheckPortOccupiedRequest.builder().portList(portList).build();
        try {
            CheckPortOccupiedResult result = agentExecutor.checkPortOccupied(request);
            return CheckHostPortOccupiedResult.builder()
                    .hostIpAddress(host.getInnerIpAddress())
                    .resultList(result.getResultList())
                    .build();
        } catch (HttpRequestFailedException e) {
            AgentShellExecuteHints.translateOrIgnore(host.getInnerIpAddress(), e);
            throw e;
        }
    }

    // not open to outside
    CheckHostDirectoryResult checkHostDirectoryPermissions(Long hostId,
                                                      String user,
                                                      List<HostDirectory> directories,
                                                      List<HostDirectoryPermission> permissions) {
        // Delegates with onlyExistingAncestor set to false.
        return checkHostDirectoryPermissions(hostId,
                user, directories, permissions, false);
    }

    /**
     * Builds one group per directory, each with one entry per permission, so 2 directories and 3
     * permissions give 2 groups of 3 entries in input order. Each entry records the agent's check
     * result; DIRECTORY_NOT_EXISTS also gets a localized message, and any exception becomes
     * CHECK_FAILED with the exception text, so one failing check does not stop the others. The
     * address is looked up once before the loops, and an exception from that lookup propagates to
     * the caller.
     */
    CheckHostDirectoryResult checkHostDirectoryPermissions(Long hostId,
                                                                  String user,
                                                                  List<HostDirectory> directories,
                                                                  List<HostDirectoryPermission> permissions,
                                                                  boolean onlyExistingAncestor) {
        String hostIp = hostManager.getInnerIpAddress(hostId);
        CheckHostDirectoryResult directoryResult = CheckHostDirectoryResult.builder()
                .hostId(hostId)
                .hostIp(hostIp)
                .user(user)
                .permissionsResults(new ArrayList<>())
                .build();
        for (HostDirectory dir : directories) {
            CheckHostDirectoryPermissionsResult multiplePermissionsResult =
                    CheckHostDirectoryPermissionsResult.builder().directory(dir)
                            .permissionResultList(new ArrayList<>())
                            .build();
            for (HostDirectoryPermission permission : permissions) {
                CheckHostDirectorySinglePermissionResult singlePermissionResult =
                        CheckHostDirectorySinglePermissionResult.builder()
                                .hostDirectoryPermission(permission)
                                .build();
                try {
                    HostDirectoryPermissionCheckResult checkResult =
                            hostOperationService.checkDirectoryPermission(
                                    hostId, dir.getDirectory(), user, permission, onlyExistingAncestor);
                    singlePermissionResult.setCheckResult(checkResult);
                    // Any other check result is stored without an error message; only a missing
                    // directory is described here.
                    if (checkResult == HostDirectoryPermissionCheckResult.DIRECTORY_NOT_EXISTS) {
                        singlePermissionResult.setErrorMessage(
                                i18nService.getLocalizedMessage(ErrorCodes.COMPUTE_HOST_BATCH_TEST_DIR_FAILED,
                                        user, hostIp, dir.getDirectory(), permission.name(), checkResult.name()));
                    }
                } catch (Exception e) {
                    log.warn("Failed to check permission of dir:{} in host:{}", dir.getDirectory(),
                            hostIp, e);
                    singlePermissionResult.setCheckResult(HostDirectoryPermissionCheckResult.CHECK_FAILED);
                    singlePermissionResult.setErrorMessage(
                            i18nService.getLocalizedMessage(ErrorCodes.COMPUTE_HOST_BATCH_TEST_DIR_FAILED,
                                    user, hostIp, dir.getDirectory(), permission.name(), e.getLocalizedMessage()));
                }
                multiplePermissionsResult.getPermissionResultList().add(singlePermissionResult);
            }
            directoryResult.getPermissionsResults().add(multiplePermissionsResult);
        }
        return directoryResult;
    }

    /**
     * When the agent call fails the result is returned with no fields set, because the setters run
     * only after userExists succeeds; the caller then sees an entry without host id, address or
     * user instead of an exception.
     */
    CheckHostUserExistsResult checkHostUserExists(Long hostId, String user) {
        String hostIp = hostManager.getInnerIpAddress(hostId);
        CheckHostUserExistsResult checkResult = CheckHostUserExistsResult.builder().build();
        try {
            UserInfo userInfo = hostOperationService.userExists(hostId, user);
            checkResult.setExists(userInfo.getExists());
            checkResult.setUser(user);
            checkResult.setHostId(hostId);
            checkResult.setHostIp(hostIp);
        } catch (Exception e) {
            log.warn("Failed to check if user {} exists in host:{}", user, hostIp, e);
        }
        return checkResult;
    }

    /**
     * Normalizes every requested address and refuses the batch if any of them already has a host
     * on the shared SSH port, then resolves IDC, host type, current organization and VPC before
     * any insert. Saved hosts are added to the current organization only when an organization id
     * is present.
     */
    @Transactional
    public List<Host> innerBatchCreateHost(BatchCreateHostRequest request) {
        List<String> innerIpAddressList = request.getHostBasicDataList().stream()
                .map(BatchCreateHostRequest.HostBasicData::getInnerIpAddress)
                .map(IPUtils::ipNormalize)
                .collect(Collectors.toList());
        // The check runs on normalized addresses, the same form importHost checks with; all hosts
        // in the batch share request.getSshPort().
        checkSameIpAddressAndPortNotExist(innerIpAddressList, request.getSshPort());
        IdcEntity idc = idcExists(request.getIdcId());
        HostTypeEntity hostType = hostTypeExists(request.getTypeId());
        // Read before the transaction callback and captured by the lambda; null means no
        // organization, and then no resource registration happens.
        Long organizationId = authenticationFacade.currentOrgId();

        Optional<VpcEntity> vpcEntityOpt = vpcRepository.findById(request.getVpcId());
        // A missing VPC raises a plain RuntimeException rather than a NotFoundException, so it
        // carries no error code.
        if (vpcEntityOpt.isEmpty()) {
            throw new RuntimeException("Vpc Not exist, vpcId=" + request.getVpcId());
        }
        return transactionTemplate.execute(status -> {

            List<HostEntity> hostEntities = mapBatchCreateRequestToEntity(request);

            for (HostEntity host : hostEntities) {
                // These assignments override whatever mapBatchCreateRequestToEntity set, so every
                // new host starts with empty name, OS and architecture, status NEW, and the
                // request's IDC, type, VPC, alias and description.
                host.setName("");
                host.setOperatingSystem("");
                host.setArchitecture("");
                host.setIdc(idc);
                host.setHostType(hostType);
                host.setStatus(HostStatus.NEW);
                host.setAlias(request.getAlias());
                host.setDescription(request.getDescription());
                host.setVpc(vpcEntityOpt.get());
            }
            List<Host> hosts = hostRepository.saveAll(hostEntities).stream()
                    .map(this::mapToModel).collect(Collectors.toList());
            if (organizationId != null) {
                hosts.forEach(h -> organizationResourceManager.addResourceForCurrentOrganization(ResourceType.HOST,
                        h.getId()));
            }
            return hosts;
        });
    }

    /**
     * Refuses hosts that are NEW or DELETING, allows an IDC move only from AVAILABLE, swaps host
     * type when the id differs, then tests the new credential by fetching host info over SSH on
     * the requested port before saving. The host name becomes the hostname the machine reports;
     * alias and description are overwritten even with null, while IO performance changes only when
     * supplied. Any exception in the SSH step is logged and reported as COMPUTE_HOST_SSH_FAILED.
     */
    @Transactional(rollbackFor = Exception.class)
    public Host updateHost(long hostId, UpdateHostRequest request) {
        HostEntity hostEntity = hostDaoManager.findHostEntity(hostId);
        if (HostStatus.NEW == hostEntity.getStatus() || HostStatus.DELETING == hostEntity.getStatus()) {
            illegalArgs(false, ErrorCodes.COMPUTE_HOST_STATUS_NOT_VALID, hostEntity.getInnerIpAddress());
        }
        // Compared as long values so that two equal Long objects are not treated as different.
        // Only an AVAILABLE host may move to another IDC; any other status is refused.
        if (hostEntity.getIdc().getId().longValue() != request.getIdcId().longValue()) {
            illegalArgs(HostStatus.AVAILABLE == hostEntity.getStatus(),
                    ErrorCodes.COMPUTE_HOST_CHANGE_IDC_NOT_ALLOW,
                    hostEntity.getInnerIpAddress());
            IdcEntity idc = idcExists(request.getIdcId());
            hostEntity.setIdc(idc);
        }
        // Long.equals compares values, so only a different id triggers a lookup; the new type must
        // exist or hostTypeExists fails with COMMON_NOT_FOUND.
        if (!hostEntity.getHostType().getId().equals(request.getTypeId())) {
            HostTypeEntity hostType = hostTypeExists(request.getTypeId());
            hostEntity.setHostType(hostType);
        }
        // The credential is resolved first because its SSH secret is what the connection test
        // below uses; the host's credential binding is written only after that test passes.
        Credential newCredential = hostCredentialManager.nullSafeGetByCredentialId(request.getCredentialId());
        HostInfo hostInfo = null;
        try {
            hostInfo = hostManager.getHostInfo(hostEntity.getVpc().getId(),
                    hostEntity.getInnerIpAddress(), request.getSshPort(), newCredential.getSshSecret());
        } catch (Exception e) {
            log.warn("Get host info fail, ip={}, port={}, stack={}", hostEntity.getInnerIpAddress(),
                    request.getSshPort(), e);
            throw new IllegalArgumentException(ErrorCodes.COMPUTE_HOST_SSH_FAILED, hostEntity.getInnerIpAddress());
        }
        if (null != request.getIoPerformance()) {
            hostEntity.setIoPerformance(request.getIoPerformance());
        }
        // The stored name follows the live machine's hostname, so a rename on the machine is
        // picked up on every update.
        hostEntity.setName(hostInfo.getHostname());
        hostEntity.setSshPort(request.getSshPort());
        hostEntity.setAlias(request.getAlias());
        hostEntity.setDescription(request.getDescription());
        hostCredentialManager.updateCredential(hostId, newCredential);
        return mapToModel(hostRepository.saveAndFlush(hostEntity));
    }

    /**
     * Resolves the agent package version and checks it against the server, refuses a duplicate
     * address and port, creates region, IDC and host type by name when missing, and saves the host
     * with the given status or AVAILABLE. Once the row has an id it is added to the current
     * organization, given the agent account credential and, when credentialId is positive, an SSH
     * credential; then agent records are saved, process information refreshed, process ports fixed
     * and a host exporter registered. Rollback applies to any Throwable, so a failure in any step
     * undoes this transaction's database changes.
     */
    @Transactional(rollbackFor = Throwable.class)
    @Idempotent
    public Host importHost(ImportHostRequest request) throws IllegalArgumentException, NotFoundException {
        // Version resolution runs first because it may also fill in the request's architecture.
        String rpmVersion = getAgentRpmVersion(request);
        checkRpmVersion(rpmVersion);
        checkSameIpAddressAndPortNotExist(
                Collections.singletonList(IPUtils.ipNormalize(request.getInnerIpAddress())),
                request.getSshPort());
        // The region must exist before the IDC that references it; each helper looks up by name,
        // so repeated imports reuse the same rows.
        RegionEntity region = createRegionIfAbsent(request.getRegionName());
        IdcEntity idc = createIdcIfAbsent(region, request.getIdcName(), request.getIdcDescription());
        HostTypeEntity hostType = createHostTypeIfAbsent(request.getHostTypeName());
        HostEntity host = mapImportRequestToEntity(request);

        // A non-empty VPC name wins over vpcId, which is used only when the name is null or empty.
        Long vpcId = getVpcId(request.getVpcName()).orElse(request.getVpcId());
        Optional<VpcEntity> vpcOpt = vpcRepository.findById(vpcId);
        if (vpcOpt.isEmpty()) {
            throw new RuntimeException("Vpc not exist, vpcId=" + vpcId);
        }
        host.setVpc(vpcOpt.get());
        host.setIdc(idc);
        host.setHostType(hostType);
        host.setStatus(Optional.ofNullable(request.getStatus()).orElse(HostStatus.AVAILABLE));
        HostEntity createdHost = hostRepository.save(host);
        organizationResourceManager.addResourceForCurrentOrganization(ResourceType.HOST, createdHost.getId());
        hostCredentialManager.createOcpAgentCredential(createdHost.getId(), request.getAgentUsername(),
                request.getAgentPassword());
        // Zero, a negative id or null all mean no SSH credential is bound.
        if (request.getCredentialId() != null && request.getCredentialId() > 0L) {
            long hostId = createdHost.getId();
            Credential credential = hostCredentialManager.nullSafeGetByCredentialId(request.getCredentialId());
            hostCredentialManager.updateCredential(hostId, credential);
        }
        log.info("Importing host: [{}:{}], current status [{}]", createdHost.getId(),
                createdHost.getInnerIpAddress(), createdHost.getStatus());
        // Stores an agent record for the new host using the version resolved at the start and the
        // agent home path from propertyManager.
        agentInstallationTaskService.saveHostAgentRecords(createdHost.getId(), rpmVersion, false,
                propertyManager.getOcpAgentHomePath(), null, null, null);
        hostProcessService.refreshProcessesRunningInfoOnHost(createdHost.getId());
        hostProcessService.fixProcessPorts(createdHost.getId());
        hostAgentService.registerHostExporter(createdHost.getId());
        return mapToModel(createdHost);
    }

    /**
     * Compares the server version with the agent's full version through CheckVersionHelper and,
     * when they are not consistent, fails with a message naming both; the message is plain text
     * rather than an i18n code.
     */
    private void checkRpmVersion(String agentFullVersion) {
        String ocpVersion = propertyManager.getOcpVersion();
        unExpected(CheckVersionHelper.isVersionConsistent(ocpVersion, agentFullVersion),
                String.format("Please check the rpm versions. ocp-server:[%s], ocp-agent:[%s]",
                        ocpVersion, agentFullVersion));
    }

    /**
     * Removes one host under a per-id lock. A normal delete first requires that some stored
     * credential lists the host, while a forced delete skips that check; both hand the entity to
     * hostDeletingHelper. The optional alarm reports a successful operation by the current user,
     * and tag mappings and host config parameters are removed in the same transaction.
     */
    @Transactional(rollbackFor = Throwable.class)
    @DistributedLock(name = "delete-host-", key = "#id")
    public void deleteHost(long id, boolean forceDelete, boolean needAlarm) {
        HostEntity host = hostDaoManager.findHostEntity(id);
        if (forceDelete) {
            hostDeletingHelper.forceDeleteHost(host);
        } else {
            checkHostCredential(Collections.singletonList(host));
            hostDeletingHelper.deleteHost(host);
        }
        if (needAlarm) {
            CreateAlarmParams params = CreateAlarmParams.builder()
                    .hostIP(host.getInnerIpAddress())
                    .hostName(host.getName())
                    .operator(authenticationFacade.currentUserName())
                    .successful(true)
                    .failedReason("success")
                    .operationName("Delete host")
                    .build();
            operationAlarmService.infoOperationResult(params);
        }
        // delete tag mappings when delete host
        tagService.deleteAllByResourceIdAndType(id, TagResourceType.HOST);
        configParameterService.deleteConfigParametersByServiceIdAndType(id, ServiceType.HOST);
    }

    /**
     * Checks access, existence, status and credentials for every id before changing anything, then
     * marks all hosts DELETING in one update and creates one deletion task per id. The lock key
     * joins the ids with hyphens, so [3, 7] locks "3-7" and the same ids in another order use a
     * different key.
     */
    @Transactional(rollbackFor = Exception.class)
    @DistributedLock(name = "batch-delete-host-", key = "#join('-', #request.hostIdList)")
    public List<TaskInstance> batchDeleteHost(BatchDeleteHostRequest request) {
        resourceFilterHelper.validateResourcesAccessible("HOST:DELETE", request.getHostIdList(), id -> id);
        List<HostEntity> hostEntities = hostRepository.findAllById(request.getHostIdList());
        // Any missing id aborts the whole batch; the error lists missing ids as JSON, for example
        // [8] when 8 of [3, 8] has no row. An empty id list also lands here, with an empty set of
        // missing ids.
        if (CollectionUtils.isEmpty(hostEntities)
                || hostEntities.size() != request.getHostIdList().size()) {
            Set<Long> existIds = hostEntities.stream().map(HostEntity::getId).collect(Collectors.toSet());
            Set<Long> nonExistIds = request.getHostIdList().stream()
                    .filter(hostId -> !existIds.contains(hostId))
                    .collect(Collectors.toSet());
            throw newException(NotFoundException.class, COMMON_NOT_FOUND,
                    HostEntity.class.getSimpleName(), JsonUtils.toJsonString(nonExistIds));
        }
        // Only AVAILABLE hosts may be deleted in a batch; the error lists the addresses of the
        // others together with the allowed statuses.
        checkHostStatusInList(hostEntities, Collections.singletonList(HostStatus.AVAILABLE));
        checkHostCredential(hostEntities);
        // Statuses change to DELETING before the tasks are created, so each host has already left
        // AVAILABLE while its task is pending.
        hostDaoManager.batchUpdateHostStatus(request.getHostIdList(), HostStatus.DELETING);
        List<TaskInstance> taskInstances = new ArrayList<>();
        for (Long hostId : request.getHostIdList()) {
            TaskInstance taskInstance = hostTaskManager.deleteHostTask(hostId);
            taskInstances.add(taskInstance);
        }
        return taskInstances;
    }

    /**
     * Changes stored state only: the agent becomes OFFLINE and the host SHUTDOWN, with no remote
     * call made here.
     */
    @Transactional(rollbackFor = Exception.class)
    public Host stopHost(long hostId) {
        HostEntity hostEntity = hostDaoManager.findHostEntity(hostId);
        hostEntity.getAgent().setStatus(HostAgentStatus.OFFLINE);
        hostEntity.setStatus(HostStatus.SHUTDOWN);
        return mapToModel(hostRepository.saveAndFlush(hostEntity));
    }

    /**
     * Runs the status check on a freshly loaded host and then loads it again, so the returned
     * model is read after the check has run.
     */
    @Transactional(rollbackFor = Exception.class)
    public Host startHost(long hostId) {
        hostCheckManager.checkHostStatus(findHost(hostId));
        return findHost(hostId);
    }

    /**
     * Agent-derived fields (timezone, clock difference, current time, CPU, memory, NIC speeds) are
     * filled only for AVAILABLE or ONLINE hosts, and failures of those agent calls other than NIC
     * speed propagate. Disk usage and per-device volumes come from metrics for every status, and
     * the disk list is set even when no metrics exist.
     */
    public RemoteHostInfo findRemoteHostInfo(long hostId) {
        HostEntity entity = hostDaoManager.findHostEntity(hostId);
        RemoteHostInfo remoteHostInfo = new RemoteHostInfo();
        if (entity.getStatus() == HostStatus.AVAILABLE || entity.getStatus() == HostStatus.ONLINE) {
            AgentExecutor executor = remoteExecutorFactory.createAgentExecutor(hostId);
            OffsetDateTime hostTime = executor.getHostTime();
            // The timezone is the full display name of the host's UTC offset in the server's
            // default locale, not a region id.
            String displayName = hostTime.getOffset().getDisplayName(TextStyle.FULL, Locale.getDefault());
            remoteHostInfo.setTimezone(displayName);
            executor.getClockDiffMillis().ifPresent(remoteHostInfo::setClockDiffMillis);
            remoteHostInfo.setCurrentTime(hostTime);
            HostInfoResult hostInfoResult = executor.getRemoteHostInfo();
            remoteHostInfo.setCpuModelName(hostInfoResult.getCpuModelName());
            remoteHostInfo.setTotalMemory(hostInfoResult.getTotalMemByBinaryUnit());
            remoteHostInfo.setAvailableMemory(hostInfoResult.getAvailableMemoryInGB());
            remoteHostInfo.setCpuCount(hostInfoResult.getCpuCount());
            List<RemoteHostInfo.HostNicSpeedInfo> hostNicSpeedInfos = new ArrayList<>();
            // NIC speed is optional: a failure is logged and an empty list is kept, so the rest of
            // the info is still returned.
            try {
                HostNicSpeedInfoResult nicSpeedInfoResult =
                        executor.getNicSpeedInfo(GetNicSpeedRequest.builder().build());
                if (nicSpeedInfoResult.getResultList() != null) {
                    for (HostNicSpeedInfoResult.NicSpeedInfo nicSpeedInfo : nicSpeedInfoResult.getResultList()) {
                        hostNicSpeedInfos.add(RemoteHostInfo.HostNicSpeedInfo.builder()
                                .interfaceName(nicSpeedInfo.getInterfaceName())
                                .speed(nicSpeedInfo.getSpeed())
                                .build());
                    }
                }
            } catch (Exception e) {
                log.error("get nic speed info failed", e);
            }
            remoteHostInfo.setHostNicSpeedInfos(hostNicSpeedInfos);
        }
        // get disk usage from host metrics
        DiskUsageInfos diskUsageInfo = getDiskUsage(entity.getInnerIpAddress());
        if (diskUsageInfo != null && diskUsageInfo.getDiskUsage() != null) {
            remoteHostInfo.setDiskUsage(diskUsageInfo.getDiskUsage());
        }
        List<RemoteHostInfo.HostDiskInfo> hostDiskInfos = new ArrayList<>();
        if (diskUsageInfo != null && diskUsageInfo.getDiskInfos() != null) {
            for (DiskInfo diskInfo: diskUsageInfo.getDiskInfos()) {
                hostDiskInfos.add(RemoteHostInfo.HostDiskInfo.builder()
                        .deviceName(diskInfo.getDevice())
                        .volume(diskInfo.getTotalGb())
                        .build());
            }
        }
        remoteHostInfo.setHostDiskInfos(hostDiskInfos);
        return remoteHostInfo;
    }

    /**
     * Removes HOST and AGENT credential accesses, the agent record, the host row, organization
     * membership and config parameters, and only then publishes DeleteHostEvent, so listeners run
     * after all removals have been issued.
     */
    @Transactional(rollbackFor = Exception.class)
    public void deleteHostMasterDataAndCredentialAccesses(long hostId) {
        log.info("Removing host master data and credential accesses: hostId={}", hostId);
        hostCredentialManager.deleteAllCredentialAccessByHostIdIn(AccessTargetType.HOST,
                Collections.singletonList(hostId));
        hostCredentialManager.deleteAllCredentialAccessByHostIdIn(AccessTargetType.AGENT,
                Collections.singletonList(hostId));
        hostAgentService.deleteHostAgent(hostId);
        hostRepository.deleteById(hostId);
        organizationService.deleteResource(ResourceType.HOST, hostId);
        configParameterService.deleteConfigParametersByServiceIdAndType(hostId, ServiceType.HOST);
        applicationEventPublisher.publishEvent(new DeleteHostEvent(hostId));
    }

    /**
     * Applies TAG and then UNTAG actions from the same request and returns the host reloaded with
     * findHost, so the response shows tags after both steps.
     */
    @Transactional
    public Host tagResource(Long id, List<ResourceTagRequest> requests) {
        List<Long> tagIds = TagHelper.getTagIds(requests, TagResourceAction.TAG);
        List<Long> unTagIds = TagHelper.getTagIds(requests, TagResourceAction.UNTAG);
        tagService.doTag(tagIds, id, TagResourceType.HOST);
        tagService.unTag(unTagIds, id, TagResourceType.HOST);
        return findHost(id);
    }

    /**
     * When the request has no rpm version, picks the matching agent package for the architecture
     * and builds its full version from package version and build number. The architecture comes
     * from the request or, if blank, is parsed from the operating system string and written back
     * to the request, so it is present when importHost maps the request later. A non-numeric build
     * number makes Long.parseLong throw NumberFormatException.
     */
    private String getAgentRpmVersion(ImportHostRequest request) {
        String rpmVersion = request.getRpmVersion();
        if (StringUtils.isEmpty(rpmVersion)) {
            String arch;
            if (StringUtils.isNotBlank(request.getArchitecture())) {
                arch = request.getArchitecture();
            } else {
                arch = HostInfoHelper.parseOsArchitecture(request.getOperatingSystem());
                request.setArchitecture(arch);
            }
            SoftwarePackageMeta softwarePackageMeta = agentInstallationTaskService.findMatchingOcpAgentRpm(arch, false);
            long buildNumber = Long.parseLong(softwarePackageMeta.getBuildNumber());
            Version ocpAgentVersion = new Version(softwarePackageMeta.getVersion(), buildNumber);
            rpmVersion = ocpAgentVersion.getFullVersion();
        }
        return rpmVersion;
    }

    /**
     * A null or empty name yields an empty Optional, so importHost falls back to vpcId.
     */
    private Optional<Long> getVpcId(String name) {
        if (StringUtils.isEmpty(name)) {
            return Optional.empty();
        }
        return Optional.of(vpcService.nullSafeGetVpcByName(name).getId());
    }

    /**
     * Lists the addresses of hosts whose status is not allowed; with allowed [AVAILABLE], hosts in
     * AVAILABLE, SHUTDOWN and DELETING put the last two addresses in the message, joined by a
     * comma and space.
     */
    private void checkHostStatusInList(List<HostEntity> hostList, List<HostStatus> allowedStatuses) {
        List<String> statusNonMatchIpList = hostList.stream()
                .filter(hostEntity -> !allowedStatuses.contains(hostEntity.getStatus()))
                .map(HostEntity::getInnerIpAddress)
                .collect(Collectors.toList());
        illegalArgs(CollectionUtils.isEmpty(statusNonMatchIpList), COMPUTE_HOST_STATUS_IN_USE,
                StringUtils.join(statusNonMatchIpList, ", "), allowedStatuses);
    }

    /**
     * A conflict needs both an existing address and the same SSH port: an address already stored
     * on port 22 blocks a new host on 22 but not one on 2222. Conflicting addresses are wrapped by
     * IPUtils.warpIP and joined into the error.
     */
    private void checkSameIpAddressAndPortNotExist(Collection<String> ipAddressList, int sshPort) {
        List<HostEntity> hosts = hostRepository.findAllByInnerIpAddressIn(ipAddressList);
        List<String> existHostIpList = hosts.stream()
                .filter(hostEntity -> hostEntity.getSshPort() == sshPort)
                .map(host -> IPUtils.warpIP(host.getInnerIpAddress()))
                .collect(Collectors.toList());
        illegalArgs(existHostIpList.isEmpty(), COMPUTE_HOST_SAME_IP_PORT_ALREADY_EXISTS,
                String.join(", ", existHostIpList), sshPort);
    }

    /**
     * Skips validation only when both quotas are null; if one is given, both values, including the
     * null one, go to the validator.
     */
    private void validateAgentResourceQuotas(Double cpuQuota, Integer memoryQuota) {
        if (cpuQuota == null && memoryQuota == null) {
            return;
        }
        AgentResourceValidationUtils.validateMonagentResourceQuotas(cpuQuota, memoryQuota);
    }

    /**
     * Returns the IDC or raises COMMON_NOT_FOUND naming the entity class and id.
     */
    private IdcEntity idcExists(long idcId) {
        return idcRepository.findById(idcId)
                .orElseThrow(() -> newException(NotFoundException.class, COMMON_NOT_FOUND,
                        IdcEntity.class.getSimpleName(), idcId));
    }

    private HostTypeEntity hostTypeExists(long hostTypeId) {
        return hostTypeRepository.findById(hostTypeId)
                .orElseThrow(() -> newException(NotFoundException.class, COMMON_NOT_FOUND,
                        HostTypeEntity.class.getSimpleName(), hostTypeId));
    }

    /**
     * Builds the set of host ids referenced by the SSH secret of any listed credential, then
     * reports every given host outside that set by address; a credential without an SSH secret or
     * host list contributes nothing.
     */
    private void checkHostCredential(List<HostEntity> hostEntities) {
        // check if host credential exist
        List<Credential> credentials = hostCredentialManager.listHostCredentials();
        Set<Long> hostIdWithCredentialSet = new HashSet<>();
        for (Credential credential : credentials) {
            List<Host> hosts = Optional.of(credential).map(Credential::getSshSecret)
                    .map(SshSecret::getHosts).orElse(Collections.emptyList());
            hosts.stream().map(Host::getId).forEach(hostIdWithCredentialSet::add);
        }
        List<String> nonCredentialIps = hostEntities.stream()
                .filter(host -> !hostIdWithCredentialSet.contains(host.getId()))
                .map(HostEntity::getInnerIpAddress)
                .collect(Collectors.toList());
        illegalArgs(nonCredentialIps.isEmpty(),
                ErrorCodes.COMPUTE_HOST_GET_CREDENTIAL_FAILED, String.join(",", nonCredentialIps));
    }

    /**
     * Looks up by name only, so an existing IDC is returned as is even if it lies in another
     * region or has another description. saveAndFlush forces the insert so the new row's id exists
     * before a host references it.
     */
    private IdcEntity createIdcIfAbsent(RegionEntity region, String idcName, String idcDescription) {
        Optional<IdcEntity> idcEntityOpt = idcRepository.findByName(idcName);
        if (idcEntityOpt.isPresent()) {
            return idcEntityOpt.get();
        }
        IdcEntity idcEntity = new IdcEntity();
        idcEntity.setRegion(region);
        idcEntity.setName(idcName);
        idcEntity.setDescription(idcDescription);
        return idcRepository.saveAndFlush(idcEntity);
    }

    /**
     * Name lookup first; saveAndFlush makes a new region's id available for the IDC created next.
     */
    private RegionEntity createRegionIfAbsent(String regionName) {
        Optional<RegionEntity> regionEntityOpt = regionRepository.findByName(regionName);
        if (regionEntityOpt.isPresent()) {
            return regionEntityOpt.get();
        }
        RegionEntity regionEntity = new RegionEntity();
        regionEntity.setName(regionName);
        return regionRepository.saveAndFlush(regionEntity);
    }

    /**
     * Reuses a host type with the same name, otherwise inserts and flushes one so its id is ready
     * for the host.
     */
    private HostTypeEntity createHostTypeIfAbsent(String hostTypeName) {
        Optional<HostTypeEntity> hostTypeEntityOpt = hostTypeRepository.findByName(hostTypeName);
        if (hostTypeEntityOpt.isPresent()) {
            return hostTypeEntityOpt.get();
        }
        HostTypeEntity hostTypeEntity = new HostTypeEntity();
        hostTypeEntity.setName(hostTypeName);
        return hostTypeRepository.saveAndFlush(hostTypeEntity);
    }

    /**
     * Every Host this class returns is built here: the converter makes the model, then the
     * operating task id and status analysis are set only when present. Both are separate lookups
     * per host, so long lists pay them once per entry.
     */
    private Host mapToModel(HostEntity entity) {
        Host host = modelConverter.mapToModel(entity);
        Optional<Long> operatingTask = hostOperationTaskFinder.findOperatingTask(host);
        operatingTask.ifPresent(host::setOperatingTaskInstanceId);
        Optional<StatusAnalysis> statusAnalysis = hostStatusAnalyzeService.analyzeStatus(host);
        statusAnalysis.ifPresent(host::setStatusAnalysis);
        return host;
    }

    private HostEntity mapImportRequestToEntity(ImportHostRequest request) {
        return modelConverter.mapImportRequestToEntity(request);
    }

    private List<HostEntity> mapBatchCreateRequestToEntity(BatchCreateHostRequest request) {
        return modelConverter.mapBatchCreateRequestToEntity(request);
    }

    /**
     * Returns the current user's id from the authentication facade.
     */
    private Long getCurrentUserId() {
        return authenticationFacade.currentUserId();
    }

    /**
     * Per-device disk figures built by getDiskUsage in the unit given to DataSize.ofGib;
     * findRemoteHostInfo copies device and total into the response.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class DiskInfo {
        private String device;
        private double usedGb;
        private double totalGb;
    }

    /**
     * diskUsage is the used/total text summed over all devices; diskInfos has package access, but
     * Lombok still generates its accessors.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class DiskUsageInfos {
        private String diskUsage;
        List<DiskInfo> diskInfos;
    }

    /**
     * Queries disk used and total for the host address over the recent window, drops series
     * without a device label, groups by device and takes each device's latest used and total
     * values. Sums run over devices: devices using 10 of 100 and 5 of 50 give 15 of 150, shown as
     * the two DataSize binary displays joined by "/". Returns null when the query yields nothing;
     * if no series has a device label, both sums stay 0.
     */
    private DiskUsageInfos getDiskUsage(String ip) {
        MetricQueryParams param = makeMetricQueryParams(ip);
        List<TopMetricValues> topMetricValues = metricService.queryMetricsWithLabel(param);
        if (CollectionUtils.isEmpty(topMetricValues)) {
            return null;
        }
        double usedGb = 0L;
        double totalGb = 0L;
        List<HostServiceImpl.DiskInfo> diskInfos = new ArrayList<>();
        // The device label is read from the generic value map as a String; grouping by it brings
        // the used and total series of one device together.
        Map<String, List<TopMetricValues>> deviceDataMap = topMetricValues.stream()
                .filter(o -> StringUtils.isNoneBlank((String) o.get("device")))
                .collect(Collectors.groupingBy(o -> (String) o.get("device")));
        for (String device: deviceDataMap.keySet()) {
            double deviceUsedGb = getLatestData(deviceDataMap.get(device), METRIC_HOST_DISK_USED);
            double deviceTotalGb = getLatestData(deviceDataMap.get(device), METRIC_HOST_DISK_TOTAL);
            usedGb += deviceUsedGb;
            totalGb += deviceTotalGb;
            diskInfos.add(DiskInfo.builder()
                    .device(device)
                    .totalGb(deviceTotalGb)
                    .usedGb(deviceUsedGb)
                    .build());
        }
        return DiskUsageInfos.builder()
                .diskUsage(String.join("/",
                        DataSize.ofGib(usedGb).displayByBinaryUnit(),
                        DataSize.ofGib(totalGb).displayByBinaryUnit()))
                .diskInfos(diskInfos)
                .build();
    }

    /**
     * For each series whose first point holds the metric, takes the value at the greatest
     * timestamp; because the variable is reassigned per qualifying series, the result comes from
     * the last such series in the list, and is 0.0 when none qualifies.
     */
    private double getLatestData(List<TopMetricValues> topMetricValues, String metric) {
        double latestValue = 0.0;
        for (TopMetricValues metricValues : topMetricValues) {
            List<MetricValues> metricValuesList = metricValues.getData();
            if (CollectionUtils.isEmpty(metricValuesList)
                    || !metricValuesList.get(0).containsKey(metric)) {
                continue;
            }
            latestValue = metricValuesList.stream()
                    .filter(item -> item.containsKey(metric))
                    .max((o1, o2) -> (int) (o1.getTimestamp() - o2.getTimestamp()))
                    .map(item -> (Double) item.get(metric))
                    .orElse(0.0);
        }
        return latestValue;
    }

    /**
     * The window is the last two minutes ending now, with interval and min step 1; labels restrict
     * the query to app HOST and this svr_ip, and grouping by device keeps each disk as its own
     * series.
     */
    private MetricQueryParams makeMetricQueryParams(String ip) {
        String labelStr = "app:HOST,svr_ip:".concat(ip);
        MetricQueryStringParams queryStringParams = MetricQueryStringParams.builder()
                .metricsStr(String.join(",", METRIC_HOST_DISK_USED, METRIC_HOST_DISK_TOTAL))
                .groupByLabelsStr("app,svr_ip,device")
                .labelsStr(labelStr)
                .build();
        OffsetDateTime now = OffsetDateTime.now();
        return MetricQueryParams.builder()
                .startTime(now.minusMinutes(2L))
                .endTime(now)
                .interval(1L)
                .minStep(1L)
                .build()
                .fromQueryStringParams(queryStringParams);
    }
}

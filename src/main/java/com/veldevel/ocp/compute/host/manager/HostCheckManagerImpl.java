/*
 * Runs periodic health checks over managed hosts: whether each host answers, whether its agent
 * version matches, its clock offset, the state of its agent processes, and its CPU core binding.
 * Each public concurrentCheck method hands a host list to the distributed executor under its own
 * key, with a worker count capped by a configured pool size, and the executor calls one per-host
 * check for each host. The per-host checks talk to the host's agent through an executor made by
 * the factory and publish metrics or alarms. The status check also moves host and agent status in
 * the metadata store by compare-and-update. Most per-host checks catch and log their own
 * exceptions, so one failing host does not stop the rest.
 */
package com.veldevel.ocp.compute.host.manager;

import com.google.common.annotations.VisibleForTesting;
import com.veldevel.ocp.alarm.helper.LabelHelper;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpLabels;
import com.veldevel.ocp.common.util.IPUtils;
import com.veldevel.ocp.common.version.CheckVersionHelper;
import com.veldevel.ocp.common.version.Version;
import com.veldevel.ocp.compute.host.HostCheckManager;
import com.veldevel.ocp.compute.host.HostProcessService;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.compute.host.util.AlarmMetricHelper;
import com.veldevel.ocp.core.constant.OcpConstant;
import com.veldevel.ocp.core.constant.compute.HostAgentStatus;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.bindCpuCore.CpuBindCoreConfigEntity;
import com.veldevel.ocp.core.metadb.repo.bindCpuCore.CpuBindCoreServerStateEntity;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostProcessEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.core.model.host.ServiceSummary;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.task.engine.util.DistributedExclusiveExecutor;
import com.veldevel.ocp.core.task.util.ClockDiff;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.agent.AgentProcess;
import com.veldevel.ocp.executor.model.agent.AgentState;
import com.veldevel.ocp.executor.model.agent.AgentStatus;
import com.veldevel.ocp.executor.model.compute.BindCpuCoreResult;
import com.veldevel.ocp.executor.model.compute.request.BindCpuCoreConfigRequest;
import com.veldevel.ocp.executor.model.obproxy.request.ObproxyProcessInfoRequest;
import com.veldevel.ocp.executor.model.process.GetProcessInfoResult;
import com.veldevel.ocp.executor.model.process.ProcessInfo;
import com.veldevel.ocp.executor.model.process.request.GetProcessInfoRequest;
import com.veldevel.ocp.monitor.model.metric.Metric;
import com.veldevel.ocp.monitor.model.metric.MetricLine;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.service.bindcpucore.enums.BindCoreTargetType;
import com.veldevel.ocp.service.bindcpucore.utils.CpuCoreRangeUtils;
import com.veldevel.ocp.service.compute.HostAgentDaoManager;
import com.veldevel.ocp.service.compute.HostDaoManager;
import com.veldevel.ocp.service.obproxy.ObproxyDaoManager;
import com.veldevel.ocp.service.task.util.Beans;

import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.Validate;
import org.jetbrains.annotations.NotNull;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class HostCheckManagerImpl implements HostCheckManager {

    /**
     * Prefix for the agent-status task name; the other checks use literal keys that begin with the
     * same text.
     */
    public static final String TEMPLATE_NAME = "host-check-";
    /**
     * Timeout in seconds, passed to every consumeIfNotRunning call in this class.
     */
    private static int DEFAULT_CONSUME_TIMEOUT_SECOND = 60;
    private final HostDaoManager hostDaoManager;
    private final DistributedExclusiveExecutor executor;
    private final PropertyManager propertyManager;
    private final HostAgentDaoManager hostAgentDaoManager;
    private final HostProcessService hostProcessService;
    private final RemoteExecutorFactory remoteExecutorFactory;
    private final ClusterDaoManager clusterDaoManager;
    private final ObproxyDaoManager obproxyDaoManager;

    /**
     * All collaborators arrive through the constructor and are kept in final fields; the class
     * holds no other per-call state.
     */
    public HostCheckManagerImpl(HostDaoManager hostDaoManager, DistributedExclusiveExecutor executor,
        PropertyManager propertyManager, HostAgentDaoManager hostAgentDaoManager,
        HostProcessService hostProcessService, RemoteExecutorFactory remoteExecutorFactory,
        ClusterDaoManager clusterDaoManager, ObproxyDaoManager obproxyDaoManager) {
        this.hostDaoManager = hostDaoManager;
        this.executor = executor;
        this.propertyManager = propertyManager;
        this.hostAgentDaoManager = hostAgentDaoManager;
        this.hostProcessService = hostProcessService;
        this.remoteExecutorFactory = remoteExecutorFactory;
        this.clusterDaoManager = clusterDaoManager;
        this.obproxyDaoManager = obproxyDaoManager;
    }

    /**
     * Each check type uses its own key, so runs of different checks are told apart by the
     * executor.
     */
    public void concurrentCheckHostsStatus(List<Host> hosts) {
        String key = "host-check-host-status";
        executor.consumeIfNotRunning(key, getHostCheckCoreSize(hosts), hosts, this::checkHostStatus,
            DEFAULT_CONSUME_TIMEOUT_SECOND);
    }

    /**
     * Only hosts that pass both the timing filter and the version filter are dispatched, so an
     * up-to-date host never reaches checkHostVersion.
     */
    public void concurrentCheckHostsVersion(List<Host> hosts, Map<Long, OffsetDateTime> agentInstallTimes) {
        String version = propertyManager.getOcpVersion();
        Predicate<Host> updateTimeChecker = h -> {
            // filter the agents which are recently redeployed
            if (h.getUpdateTime().plusMinutes(propertyManager.getOcpAgentVersionCheckOffsetMinutes()).isAfter(
                OffsetDateTime.now())) {
                return false;
            }
            // A host with no recorded install time is never checked.
            if (!agentInstallTimes.containsKey(h.getId())) {
                return false;
            }
            // The install time plus the offset must be strictly before now; installed 12 minutes
            // ago with a 10 minute offset passes.
            return agentInstallTimes.get(h.getId()).plusMinutes(propertyManager.getOcpAgentVersionCheckOffsetMinutes())
                    .isBefore(OffsetDateTime.now());
        };
        Predicate<Host> versionMismatch = h -> !CheckVersionHelper.isVersionConsistent(
            version, h.getHostAgentVersion());
        // With build checking enabled, a host is flagged when either the version or the build
        // number differs.
        if (propertyManager.isOcpBuildVersionCheck()) {
            String fullVersion = propertyManager.getOcpFullVersion();
            Predicate<Host> buildNumberMismatch = h -> !CheckVersionHelper.isBuildVersionConsistent(
                fullVersion, h.getHostAgentVersion());
            versionMismatch = versionMismatch.or(buildNumberMismatch);
        }

        List<Host> versionUnconsistentHosts = hosts.stream()
            .filter(updateTimeChecker)
            .filter(versionMismatch)
            .collect(Collectors.toList());

        String key = "host-check-agent-version";
        // The worker count comes from the filtered list, so when no host mismatches it is 0.
        executor.consumeIfNotRunning(key, getHostCheckCoreSize(versionUnconsistentHosts), versionUnconsistentHosts,
            this::checkHostVersion, DEFAULT_CONSUME_TIMEOUT_SECOND);
    }

    public void concurrentCheckHostsClockDiff(List<Host> hosts) {
        String key = "host-check-clockdiff";
        executor.consumeIfNotRunning(key, getHostCheckCoreSize(hosts), hosts, this::checkHostClockDiff,
            DEFAULT_CONSUME_TIMEOUT_SECOND);
    }

    /**
     * The same config map is shared by all workers and is only read by the per-host check.
     */
    public void concurrentCheckCpuBindCore(List<Host> hosts, Map<CpuBindCoreConfigEntity,
        List<CpuBindCoreServerStateEntity>> hostConfigMap) {
        String key = "host-check-cpu-bind-core";
        executor.consumeIfNotRunning(key, getHostCheckCoreSize(hosts), hosts,
            host -> checkCpuBindCore(host, hostConfigMap), DEFAULT_CONSUME_TIMEOUT_SECOND);
    }

    /**
     * Public per-host entry point; it logs any exception so the executor moves on to the next
     * host.
     */
    public void checkCpuBindCore(Host host,
        Map<CpuBindCoreConfigEntity, List<CpuBindCoreServerStateEntity>> hostConfigMap) {
        log.info("Check cpu bind core, hostId={}, ip={}", host.getId(), host.getInnerIpAddress());
        try {
            doCheckCpuBindCore(host, hostConfigMap);
        } catch (Exception e) {
            String failedReason = String.format("%s:%s", e.getClass().getSimpleName(), e.getMessage());
            log.warn("Cpu bind core Check failed. host={}, ip={}, failedReason={}",
                host.getId(), host.getInnerIpAddress(), failedReason, e);
        }
    }

    /**
     * Collects this host's state rows, then the config rows they point to, and publishes one
     * metric per state row whose config is found.
     */
    private void doCheckCpuBindCore(Host host,
        Map<CpuBindCoreConfigEntity, List<CpuBindCoreServerStateEntity>> hostConfigMap) {
        List<CpuBindCoreServerStateEntity> stateEntities = getCpuBindCoreServerStateEntities(hostConfigMap, host);
        List<CpuBindCoreConfigEntity> configEntities = getCpuBindCoreConfigEntities(hostConfigMap, stateEntities);
        // A state row whose configId matches no collected config is skipped, because findFirst is
        // empty.
        stateEntities.stream().forEach(stateEntity -> {
            // get configEntity
            configEntities.stream()
                .filter(configEntity -> configEntity.getId().equals(stateEntity.getConfigId()))
                .findFirst().ifPresent(cpuBindCoreConfigEntity -> {
                    // The live range comes from the agent on the host; the expected range comes
                    // from the stored config.
                    String cpuCoreBindRange = getProcessBindCoreRange(stateEntity, cpuBindCoreConfigEntity,
                        host.getId());
                    String rangeByMetaDB = cpuBindCoreConfigEntity.getCpuCoreBindRange();

                    Map<String, String> labels = new HashMap<>();
                    // The cluster id label is added only for OB targets; OB_PROXY and other types
                    // carry only svr_ip and app.
                    if (BindCoreTargetType.OB.toString().equals(cpuBindCoreConfigEntity.getTargetType())) {
                        labels.put("ob_cluster_id", String.valueOf(cpuBindCoreConfigEntity.getClusterId()));
                    }
                    labels.put("svr_ip", host.getInnerIpAddress());
                    labels.put("app", "HOST");
                    Metric metric = new Metric(HOST_PROCESS_CPU_BIND_CORE_ALARM_STATUS, labels);
                    // The timestamp is in whole seconds: 12345 ms since the epoch becomes 12 after
                    // integer division.
                    MetricLine line = new MetricLine(metric,
                        isCpuBindCoreAlarm(stateEntity.getEnabled(), cpuCoreBindRange, rangeByMetaDB) ?
                            1.0 : 0.0, System.currentTimeMillis() / 1000);

                    Beans.metricPublishService().publishMinute(line);
                });
        });
    }

    /**
     * A disabled config always yields 0.0; an enabled one yields 1.0 only when the range helper
     * returns true for the live and stored ranges.
     */
    private static boolean isCpuBindCoreAlarm(Boolean enabled, String cpuCoreBindRange, String rangeByMetaDB) {
        return enabled && CpuCoreRangeUtils.checkCpuBindCoreConfig(cpuCoreBindRange, rangeByMetaDB);
    }

    /**
     * Resolves the target process pid from its SQL port, then asks the agent for that pid's bound
     * range. For a target type other than OB or OB_PROXY, pid stays 0 and the range request is
     * still sent with 0.
     */
    private String getProcessBindCoreRange(CpuBindCoreServerStateEntity stateEntity,
        CpuBindCoreConfigEntity cpuBindCoreConfigEntity, Long hostId) {
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
        Long serverId = stateEntity.getServerId();
        String targetType = cpuBindCoreConfigEntity.getTargetType();
        int pid = 0;
        if (BindCoreTargetType.OB.toString().equals(targetType)) {
            // Both branches build the same request type and set only the SQL port, taken from the
            // server entity of the matching kind.
            ObServerEntity obServerEntity = clusterDaoManager.nullSafeGetServer(serverId);
            ObproxyProcessInfoRequest request = ObproxyProcessInfoRequest.builder()
                .sqlPort(obServerEntity.getSqlPort())
                .build();
            pid = agentExecutor.getObProcessInfo(request).getPid();

        } else if (BindCoreTargetType.OB_PROXY.toString().equals(targetType)) {
            ObproxyServerEntity obproxyServerEntity = obproxyDaoManager.nullSafeGetServer(serverId);
            ObproxyProcessInfoRequest request = ObproxyProcessInfoRequest.builder()
                .sqlPort(obproxyServerEntity.getSqlPort())
                .build();
            pid = agentExecutor.getObproxyProcessInfo(request).getPid();
        }
        BindCpuCoreResult result = agentExecutor.getBindCpuCoreRange(
            BindCpuCoreConfigRequest.builder().pid(pid).build());

        // A null agent result gives an empty string in place of a range.
        return Optional.ofNullable(result).map(BindCpuCoreResult::getCpuCoreBindRange).orElse("");
    }

    @NotNull
    private static List<CpuBindCoreServerStateEntity> getCpuBindCoreServerStateEntities(
        Map<CpuBindCoreConfigEntity, List<CpuBindCoreServerStateEntity>> hostConfigMap, Host host) {
        // State rows are gathered from every config's list and matched by server IP against the
        // host's inner IP, so one host can have rows under several configs.
        return hostConfigMap.values().stream()
            .flatMap(Collection::stream)
            .filter(stateEntity -> stateEntity.getServerIp().equals(host.getInnerIpAddress()))
            .collect(Collectors.toList());
    }

    @NotNull
    private static List<CpuBindCoreConfigEntity> getCpuBindCoreConfigEntities(
        Map<CpuBindCoreConfigEntity, List<CpuBindCoreServerStateEntity>> hostConfigMap,
        List<CpuBindCoreServerStateEntity> stateEntities) {
        // Config ids are de-duplicated, and then the map's keys are filtered to those ids.
        List<Long> configIds = stateEntities.stream()
            .map(CpuBindCoreServerStateEntity::getConfigId)
            .distinct()
            .collect(Collectors.toList());
        return hostConfigMap.keySet().stream()
            .filter(configEntity -> configIds.contains(configEntity.getId()))
            .collect(Collectors.toList());
    }

    /**
     * Uses the agent-check pool size property, not the general host-check pool size used by
     * getHostCheckCoreSize.
     */
    public void concurrentCheckHostsAgentStatus(List<Host> hosts) {
        int coreSize = Math.min(Optional.ofNullable(hosts).map(List::size).orElse(0),
            propertyManager.getHostAgentCheckPoolSize());
        String taskName = TEMPLATE_NAME + "agent-status";
        executor.consumeIfNotRunning(taskName, coreSize, hosts,
            this::checkHostAgentStatus, DEFAULT_CONSUME_TIMEOUT_SECOND);
    }

    /**
     * Worker count is the smaller of the host count and the pool size: 3 hosts with a pool of 10
     * give 3, and a null list gives 0.
     */
    private int getHostCheckCoreSize(List<Host> hosts) {
        return Math.min(Optional.ofNullable(hosts).map(List::size).orElse(0),
            propertyManager.getHostCheckPoolSize());
    }

    /**
     * Loads the host and runs the same agent check synchronously; a non-positive id fails
     * Validate.isTrue with an IllegalArgumentException.
     */
    public void checkHostAgentStatus(long hostId) {
        Validate.isTrue(hostId > 0);
        checkHostAgentStatus(Host.from(hostDaoManager.findHostEntity(hostId)));
    }

    /**
     * Only publishes metrics; a failure here is logged and changes no host or agent status, unlike
     * checkHostStatus.
     */
    private void checkHostAgentStatus(Host host) {
        log.debug("Check host agent status, hostId={}, ip={}, originalStatus={}", host.getId(),
            host.getInnerIpAddress(), host.getStatus());
        try {
            AgentExecutor executor = remoteExecutorFactory.createAgentExecutor(host.getId());
            AgentStatus status = executor.agentStatus(
                    propertyManager.getCheckHostHttpReadTimeout());
            storeAgentStatusMetric(host, status);
        } catch (Exception e) {
            String failedReason = String.format("%s:%s", e.getClass().getSimpleName(), e.getMessage());
            log.warn("Host agent status check failed. host={}, ip={}, failedReason={} exception={}",
                    host.getId(), host.getInnerIpAddress(), failedReason, e);
        }
    }

    @VisibleForTesting
    Map<String, String> getHostExtraLabels(Host host) {
        Optional<ServiceSummary> obService = host.getServices().stream().filter(t ->
            t.getType().equals(HostServiceType.OB_CLUSTER)).findFirst();
        return LabelHelper.getOBLabelsFromServiceName(
                obService.isPresent() ? obService.get().getName() : "");
    }

    /**
     * Publishes up to three metrics, one each for agentd, mgragentd and monagentd. Each has value
     * 1.0 when its state is RUNNING and 0.0 otherwise; a null status publishes nothing.
     */
    private void storeAgentStatusMetric(Host host, AgentStatus status) {
        if (status == null) {
            log.error("Host agent status is null, hostIp={}", host.getInnerIpAddress());
            return;
        }
        AlarmMetricHelper.storeAgentStatusMetric(
                AgentProcess.OCP_AGENTD,
                status.getState(),
                host.getInnerIpAddress(),
                getHostExtraLabels(host),
                status.getState().equals(AgentState.RUNNING) ? 1.0 : 0.0);
        log.info("Host agent ocp_agentd status={}, hostIp={}",
                status.getState(), host.getInnerIpAddress());

        // A missing services map or missing entry logs an error and publishes no metric for that
        // process, so its last value is not overwritten.
        if (status.getServices() != null && status.getServices().containsKey(AgentProcess.OCP_MGRAGENTD)) {
            AgentState managerAgentState = status.getServices().get(AgentProcess.OCP_MGRAGENTD).getState();
            AlarmMetricHelper.storeAgentStatusMetric(
                    AgentProcess.OCP_MGRAGENTD,
                    managerAgentState,
                    host.getInnerIpAddress(),
                    getHostExtraLabels(host),
                    managerAgentState.equals(AgentState.RUNNING) ? 1.0 : 0.0);
            log.info("Host agent ocp_mgragent status={}, hostIp={}",
                    managerAgentState, host.getInnerIpAddress());
        } else {
            log.error("Host agent ocp_mgragent status is null, hostIp={}", host.getInnerIpAddress());
        }

        if (status.getServices() != null && status.getServices().containsKey(AgentProcess.OCP_MONAGENTD)) {
            AgentState monitorAgentState = status.getServices().get(AgentProcess.OCP_MONAGENTD).getState();
            AlarmMetricHelper.storeAgentStatusMetric(
                    AgentProcess.OCP_MONAGENTD,
                    monitorAgentState,
                    host.getInnerIpAddress(),
                    getHostExtraLabels(host),
                    monitorAgentState.equals(AgentState.RUNNING) ? 1.0 : 0.0);
            log.info("Host agent ocp_mongent status={}, hostIp={}",
                    monitorAgentState, host.getInnerIpAddress());
        } else {
            log.error("Host agent ocp_monagent status is null, hostIp={}", host.getInnerIpAddress());
        }
    }

    @Override
    public void checkHostStatus(Host host) {
        log.debug("Check host status, hostId={}, ip={}, originalStatus={}", host.getId(),
            host.getInnerIpAddress(), host.getStatus());
        boolean isHostAvailable = false;
        try {
            AgentExecutor executor = remoteExecutorFactory.createAgentExecutor(host.getId());
            OffsetDateTime hostTime = executor.getHostTimeWithReadTimeout(
                    propertyManager.getCheckHostHttpReadTimeout());
            log.debug("Check host status result. id={}, ip={}, timestamp={}",
                    host.getId(), host.getInnerIpAddress(), hostTime);
            // Set only after the remote call returns, so any exception leaves it false and skips
            // the recovery block.
            isHostAvailable = true;
            Map<String, String> extraLabels = getHostExtraLabels(host);
            // The success metric carries failed_reason "success", so both outcomes share the same
            // label set.
            extraLabels.put("failed_reason", "success");
            AlarmMetricHelper.storeHostStatusMetric(host.getInnerIpAddress(), extraLabels, true);
        } catch (Exception e) {
            String failedReason = String.format("%s:%s", e.getClass().getSimpleName(), e.getMessage());
            log.warn("Check host status failed. host={}, ip={}, failedReason={}, exception={}",
                    host.getId(), host.getInnerIpAddress(), failedReason, e);
            markHostUnavailable(host, e);
        }
        if (isHostAvailable) {
            // online
            if (HostStatus.OFFLINE == host.getStatus()) {
                if (ObjectUtils.isNotEmpty(host.getServices())) {
                    hostDaoManager.compareAndUpdateStatus(host.getId(), HostStatus.ONLINE, HostStatus.OFFLINE);
                } else {
                    hostDaoManager.compareAndUpdateStatus(host.getId(), HostStatus.AVAILABLE, HostStatus.OFFLINE);
                }
            }
            // online
            if (HostStatus.SHUTDOWN == host.getStatus()) {
                if (ObjectUtils.isNotEmpty(host.getServices())) {
                    hostDaoManager.compareAndUpdateStatus(host.getId(), HostStatus.ONLINE, HostStatus.SHUTDOWN);
                } else {
                    hostDaoManager.compareAndUpdateStatus(host.getId(), HostStatus.AVAILABLE, HostStatus.SHUTDOWN);
                }
            }
            // While the agent is in an operation, its last available time and process info are
            // left untouched. Failures here are only logged, and any host status change above
            // still stands.
            if (!host.getHostAgentStatus().isInOperation()) {
                try {
                    hostAgentDaoManager.updateLastAvailableTimeWithStatus(host.getId(), OffsetDateTime.now());
                    refreshProcessesRunningInfoOnHost(host.getId());
                } catch (Exception e) {
                    log.warn("Refresh host agent processes failed. hostId={}, hostIp={}, exception={}",
                        host.getId(), host.getInnerIpAddress(), e.getMessage());
                }
            }
        }
    }

    /**
     * Alarm type and metric names used by the version and CPU binding checks.
     */
    private static final String HOST_AGENT_VERSION_NOT_SAME_ALARM = "host_agent_version_not_same";
    private static final String HOST_PROCESS_CPU_BIND_CORE_ALARM_STATUS = "host_process_cpu_bind_core_alarm_status";

    @VisibleForTesting
    void checkHostVersion(Host host) {
        Version version = new Version(propertyManager.getOcpAgentFullVersion());
        String expectVersion = String.format("%s-%s",
            version.getShortVersion(),
            CheckVersionHelper.getPre8BuildVersion(propertyManager.getOcpAgentFullVersion()));
        Version hostVersion = new Version(host.getHostAgentVersion());
        String expectHostVersion = String.format("%s-%s",
            hostVersion.getShortVersion(),
            CheckVersionHelper.getPre8BuildVersion(host.getHostAgentVersion()));
        OcpLabels labels = new OcpLabels();
        labels.put("svr_ip", host.getInnerIpAddress());
        labels.put("ocp_agent_version_full", expectVersion);
        labels.put("ocp_agent_version", expectHostVersion);
        // Extra OB labels are added last, so a key they share with the labels above takes their
        // value.
        labels.putAll(getHostExtraLabels(host));
        OcpAlarm alarm = new OcpAlarm().alarmType(HOST_AGENT_VERSION_NOT_SAME_ALARM).labels(labels);
        Beans.ocpAlarmService().create(alarm);
    }

    /**
     * For each process recorded for the host, asks the agent for running processes by the meta
     * alias and updates the stored state from the reply.
     */
    private void refreshProcessesRunningInfoOnHost(long hostId) {
        log.info("Refreshing OCP agent process running info: hostId={}", hostId);
        List<HostProcessEntity> processes = hostProcessService.findAllByHostId(hostId);
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
        for (HostProcessEntity process : processes) {
            String processName = process.getMeta().getAlias();

            GetProcessInfoRequest request = GetProcessInfoRequest.builder().processName(processName).build();
            GetProcessInfoResult result = agentExecutor.getProcessInfoByName(request);
            List<ProcessInfo> processInfoList = result.getProcessInfoList();
            // No match marks the process stopped and moves to the next one.
            if (CollectionUtils.isEmpty(processInfoList)) {
                log.warn("process:'{}' not found in host:'{}'!",
                    processName, process.getHost().getInnerIpAddress());
                hostProcessService.onProcessStopped(process.getId());
                continue;
            }
            // With several matches a warning is logged, and the first entry is used below.
            if (CollectionUtils.size(processInfoList) > 1) {
                log.warn("multiple process:'{}' found in host:'{}'!",
                    processName, process.getHost().getInnerIpAddress());
            }

            ProcessInfo processInfo = processInfoList.get(0);
            hostProcessService.refreshProcessRunningInfo(process.getId(), processInfo);
        }
    }

    @VisibleForTesting
    void checkHostClockDiff(Host host) {
        if (IPUtils.isIPV6(host.getInnerIpAddress())) {
            log.info("clockdiff is unavailable in IPv6, skip it {}.", host.getInnerIpAddress());
            return;
        }
        if (propertyManager.isEnableCheckHostClockDiff() && OcpConstant.SYSTEM_VPC_ID.equals(host.getVpcId())) {
            try {
                doCheckHostClockDiff(host);
            } catch (Exception e) {
                log.warn("Check host clock diff fail. hostId={}, ip={}, exception={}",
                    host.getId(), host.getInnerIpAddress(), e);
            }
        }
    }

    @VisibleForTesting
    void doCheckHostClockDiff(Host host) {
        String ip = host.getInnerIpAddress();
        Optional<ClockDiff.ClockDiffResult> clockDiffResult = ClockDiff.ClockDiffMode
            .doRun(propertyManager.getClockDiffMode(), ip);
        ExceptionUtils.unExpected(clockDiffResult.isPresent(), ErrorCodes.COMMON_UNEXPECTED,
            "Execute clock diff failed.", ip);

        long diffMillis = clockDiffResult.get().getDeltaMillis();
        // The signed delta in milliseconds is stored as a metric with the host's OB labels.
        AlarmMetricHelper.storeHostClockDiffMetric(ip, getHostExtraLabels(host), diffMillis);
        log.debug("Check clock diff, diffMillis={}", diffMillis);
    }

    /**
     * Always stores a failed status metric with the exception message as failed_reason, then tries
     * to move the host to OFFLINE.
     */
    private void markHostUnavailable(Host host, Exception ex) {
        Map<String, String> extraLabels = getHostExtraLabels(host);
        extraLabels.put("failed_reason", ex.getMessage());
        AlarmMetricHelper.storeHostStatusMetric(host.getInnerIpAddress(), extraLabels, false);
        // mark host unavailable
        long hostId = host.getId();
        HostStatus currentStatus = host.getStatus();
        // An already OFFLINE host gets only the metric: no update, no event, no agent change.
        if (currentStatus == HostStatus.OFFLINE) {
            return;
        }
        // Zero affected rows means the stored status no longer equals the one read earlier, so no
        // event is published and the agent is left as is.
        int affectRows = hostDaoManager.compareAndUpdateStatus(hostId, HostStatus.OFFLINE, currentStatus);
        if (affectRows == 0) {
            return;
        }
        // The transition event is published only after this call actually moved the host to
        // OFFLINE.
        BeanUtils.publishEvent(HostStatusTransitionEvent.builder()
            .hostId(hostId)
            .fromStatus(currentStatus)
            .toStatus(HostStatus.OFFLINE)
            .exception(ex)
            .build());

        // host is unavailable, make agent offline
        HostAgentEntity hostAgent = hostAgentDaoManager.getHostAgentByHostId(hostId);
        // A host with no agent row stops here.
        if (hostAgent == null) {
            return;
        }

        // Only an AVAILABLE agent is set OFFLINE; any other agent status is left unchanged.
        if (HostAgentStatus.AVAILABLE == hostAgent.getStatus()) {
            hostAgentDaoManager.updateStatus(hostId, HostAgentStatus.OFFLINE);
        }
    }

}

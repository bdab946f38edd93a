/*
 * Builds alarm targets for hosts and arbitration services and registers five builder methods with
 * AlarmTargetService once, after injection. Each builder reads fresh data when it is invoked. The
 * host and host-log targets use all hosts, the backup target uses only hosts running backup or
 * restore agents, and the two arbitration targets use all arbitration services. Every target holds
 * a single AlarmTargetInstance whose host entries come from host2host or arbitration2host; the
 * arbitration targets also carry a matching arbitration list. Building the OCP host target also
 * registers one VPC mapping per host with AlarmTargetService.
 */
package com.veldevel.ocp.compute.host.service;

import com.google.common.annotations.VisibleForTesting;
import com.veldevel.ocp.alarm.AlarmTargetService;
import com.veldevel.ocp.alarm.model.AlarmTarget;
import com.veldevel.ocp.alarm.model.AlarmTargetInstance;
import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.alarm.model.VPCTarget;
import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.compute.host.param.QueryHostParams;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.core.model.host.HostOverview;
import com.veldevel.ocp.obops.arbitration.ArbitrationService;
import com.veldevel.ocp.obops.arbitration.model.ArbitrationServiceInfo;

import jakarta.annotation.PostConstruct;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class OcpHostAlarmTargetProvider {

    @Autowired
    private HostService hostService;
    @Autowired
    private AlarmTargetService alarmTargetService;
    @Autowired
    private ArbitrationService arbitrationService;


    @PostConstruct
    public void init() {
        // Each entry is a method reference, so no data is fetched here; queries run only when
        // AlarmTargetService calls the supplier.
        alarmTargetService.addAlarmTargetProvider(this::buildOcpHostAlarmTarget);
        alarmTargetService.addAlarmTargetProvider(this::buildHostLogAlarmTarget);
        alarmTargetService.addAlarmTargetProvider(this::buildBackupHostAlarmTarget);
        alarmTargetService.addAlarmTargetProvider(this::buildArbitrationAlarmTarget);
        alarmTargetService.addAlarmTargetProvider(this::buildArbitrationLogAlarmTarget);

    }

    @VisibleForTesting
    AlarmTarget buildOcpHostAlarmTarget() {
        // no filter for host
        List<HostOverview> hosts = hostService.findAll();
        //build Host VPC mapping for alarm
        buildClusterVPC(hosts);
        // The VPC mappings are pushed before the target is built, and each call adds one VPCTarget
        // per host again.
        return buildHostsTargetWithHostOverviews(OcpAppType.OCP, OcpAlarmScope.HOST, hosts);
    }

    @VisibleForTesting
    AlarmTarget buildHostLogAlarmTarget() {
        // no filter for host
        List<HostOverview> hosts = hostService.findAll();
        // Same host list as the OCP host target but with LOG app type and HOSTLOG scope, and
        // without VPC mappings.
        return buildHostsTargetWithHostOverviews(OcpAppType.LOG, OcpAlarmScope.HOSTLOG, hosts);
    }

    private AlarmTarget buildBackupHostAlarmTarget() {
        // only hosts running backup or restore agents
        Page<Host> hosts = hostService.findAll(QueryHostParams.builder()
                .includedServiceTypes(Arrays.asList(HostServiceType.BACKUP_AGENT, HostServiceType.RESTORE_AGENT,
                        HostServiceType.BACKUP_RESTORE_AGENT)).build(), Pageable.unpaged());
        // Pageable.unpaged() returns every matching host in one page. Hosts of any of the three
        // agent service types are included.
        return buildHostsTarget(OcpAppType.OCP, OcpAlarmScope.BACKUP, hosts.toList());
    }

    @VisibleForTesting
    AlarmTarget buildHostsTargetWithHostOverviews(OcpAppType appType, OcpAlarmScope scope, List<HostOverview> hosts) {
        // The stream element type is HostOverview, which selects the HostOverview overload of
        // host2host.
        return AlarmTarget.builder().appType(appType).scope(scope)
                .includeTargets(Arrays.asList(
                        AlarmTargetInstance.builder().hosts(
                                hosts.stream().map(this::host2host).collect(Collectors.toList())).build())).build();
    }

    @VisibleForTesting
    AlarmTarget buildArbitrationAlarmTarget() {
        // no filter for arbitration
        Page<ArbitrationServiceInfo> arbitrationServices =
                arbitrationService.listArbitrationServices(null, null, null, null, Pageable.unpaged());
        // The OCEANBASE/ARBITRATION variant; the log variant below queries the same way but builds
        // a LOG target.
        return buildArbitrationTarget(arbitrationServices.toList());
    }

    @VisibleForTesting
    AlarmTarget buildArbitrationLogAlarmTarget() {
        // no filter for arbitration
        Page<ArbitrationServiceInfo> arbitrationServices =
                arbitrationService.listArbitrationServices(null, null, null, null, Pageable.unpaged());
        return buildArbitrationLogTarget(arbitrationServices.toList());
    }

    /**
     * Hosts and arbitrations are mapped from the same list in the same order, so the n-th host
     * entry and the n-th arbitration entry describe the same service.
     */
    AlarmTarget buildArbitrationLogTarget(List<ArbitrationServiceInfo> arbitrationList) {
        return AlarmTarget.builder()
                .appType(OcpAppType.LOG)
                .scope(OcpAlarmScope.ARBITRATION_LOG)
                .includeTargets(
                        Collections.singletonList(AlarmTargetInstance.builder().hosts(
                                arbitrationList.stream().map(this::arbitration2host).collect(Collectors.toList()))
                                .arbitrations(arbitrationList.stream().map(this::arbitrationTarget)
                                        .collect(Collectors.toList()))
                                .build()))
                .build();
    }

    /**
     * Identical in shape to buildArbitrationLogTarget; only the app type (OCEANBASE) and scope
     * (ARBITRATION) differ.
     */
    AlarmTarget buildArbitrationTarget(List<ArbitrationServiceInfo> arbitrationList) {
        return AlarmTarget.builder()
                .appType(OcpAppType.OCEANBASE)
                .scope(OcpAlarmScope.ARBITRATION)
                .includeTargets(
                        Collections.singletonList(AlarmTargetInstance.builder().hosts(
                                arbitrationList.stream().map(this::arbitration2host).collect(Collectors.toList()))
                                .arbitrations(arbitrationList.stream().map(this::arbitrationTarget)
                                        .collect(Collectors.toList()))
                                .build()))
                .build();
    }

    /**
     * Both id and hostId are set to the host's own id. The IP is the inner address, matching what
     * buildClusterVPC registers.
     */
    AlarmTargetInstance.AlarmTargetHost host2host(HostOverview host) {
        return AlarmTargetInstance.AlarmTargetHost.builder()
                .id(host.getId())
                .hostId(host.getId())
                .hostIp(host.getInnerIpAddress()).build();
    }

    /**
     * Same shape as buildHostsTargetWithHostOverviews, but for full Host models from the filtered
     * backup query.
     */
    @VisibleForTesting
    AlarmTarget buildHostsTarget(OcpAppType appType, OcpAlarmScope scope, List<Host> hosts) {
        return AlarmTarget.builder().appType(appType).scope(scope)
                .includeTargets(Arrays.asList(
                        AlarmTargetInstance.builder().hosts(
                                hosts.stream().map(this::host2host).collect(Collectors.toList())).build())).build();
    }

    AlarmTargetInstance.AlarmTargetHost host2host(Host host) {
        return AlarmTargetInstance.AlarmTargetHost.builder().id(host.getId()).hostId(host.getId())
                .hostIp(host.getInnerIpAddress()).build();
    }

    /**
     * Carries the arbitration id together with its server IP and port, so each arbitration is
     * identified by address as well as id.
     */
    AlarmTargetInstance.Arbitration arbitrationTarget(ArbitrationServiceInfo arbitration) {
        return AlarmTargetInstance.Arbitration.builder().id(arbitration.getId())
                .svrIp(arbitration.getSvrIp()).svrPort(arbitration.getSvrPort()).build();
    }

    /**
     * Only hostIp is set, taken from the arbitration's server IP; id and hostId stay unset because
     * an arbitration service has no host id here.
     */
    AlarmTargetInstance.AlarmTargetHost arbitration2host(ArbitrationServiceInfo arbitration) {
        return AlarmTargetInstance.AlarmTargetHost.builder().hostIp(arbitration.getSvrIp()).build();
    }

    /**
     * One VPCTarget per host pairs its inner IP with its VPC name; an empty host list registers
     * nothing.
     */
    private void buildClusterVPC(List<HostOverview> hosts) {
        for (HostOverview host : hosts) {
            VPCTarget vpcTarget = VPCTarget.builder()
                    .ip(host.getInnerIpAddress())
                    .vpcName(host.getVpcName())
                    .build();
            alarmTargetService.addVPCTarget(vpcTarget);
        }
    }
}

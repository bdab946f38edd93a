/*
 * Integration test for the alarm target service that builds three pieces of data before querying.
 * These are a host with a VPC, a second host carrying a BACKUP_AGENT service, and an arbitration
 * service bound to the first host's inner IP. All rows are saved before getAlarmTargets is called.
 * The test then keys the targets by scope and checks each scope's app type, host membership and
 * arbitration details. It ends by checking that the VPC target list maps each host IP to a VPC
 * name.
 */
package com.veldevel.ocp.compute.host.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.veldevel.ocp.alarm.AlarmTargetService;
import com.veldevel.ocp.alarm.model.AlarmTarget;
import com.veldevel.ocp.alarm.model.AlarmTargetInstance;
import com.veldevel.ocp.alarm.model.OcpAlarmScope;
import com.veldevel.ocp.alarm.model.OcpAppType;
import com.veldevel.ocp.alarm.model.VPCTarget;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostServiceEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.VpcEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostServiceRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.VpcRepository;
import com.veldevel.ocp.support.HostFixtures;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class OcpHostAlarmTargetProviderTest {

    @Autowired
    private AlarmTargetService alarmTargetService;
    @Autowired
    private HostFixtures fixtures;
    @Autowired
    private HostRepository hostRepository;
    @Autowired
    private HostServiceRepository hostServiceRepository;
    @Autowired
    private VpcRepository vpcRepository;
    @Autowired
    private ArbitrationServiceRepository arbitrationRepository;

    @Test
    void providersGiveHostBackupArbitrationAndVpcTargets() {
        HostEntity plain = fixtures.host(HostStatus.ONLINE);
        VpcEntity vpc = new VpcEntity();
        vpc.setName("vpc-" + HostFixtures.next());
        // The VPC is saved first so plain can reference a stored row, then plain is saved again to
        // keep the link.
        plain.setVpc(vpcRepository.save(vpc));
        plain = hostRepository.save(plain);
        HostEntity backup = fixtures.host(HostStatus.ONLINE);
        // A BACKUP_AGENT service row on backup is what the test expects to put that host, and not
        // plain, into the BACKUP scope.
        HostServiceEntity service = new HostServiceEntity();
        service.setHost(backup);
        service.setType(HostServiceType.BACKUP_AGENT);
        service.setName("backup-" + backup.getId());
        hostServiceRepository.save(service);
        ArbitrationServiceEntity arbitration = new ArbitrationServiceEntity();
        // The arbitration row is tied to plain only through its inner IP; its port comes from
        // HostFixtures.next().
        arbitration.setSvrIp(plain.getInnerIpAddress());
        arbitration.setSvrPort(HostFixtures.next());
        arbitration = arbitrationRepository.save(arbitration);

        // Keying by scope expects each scope once; a repeated scope makes toMap throw
        // IllegalStateException.
        Map<OcpAlarmScope, AlarmTarget> targets = alarmTargetService.getAlarmTargets().stream()
                .collect(Collectors.toMap(AlarmTarget::getScope, t -> t));
        assertEquals(OcpAppType.OCP, targets.get(OcpAlarmScope.HOST).getAppType());
        assertEquals(OcpAppType.LOG, targets.get(OcpAlarmScope.HOSTLOG).getAppType());
        assertEquals(OcpAppType.OCP, targets.get(OcpAlarmScope.BACKUP).getAppType());
        // ARBITRATION only has to use an app type other than OCP or LOG, whereas its log scope
        // must use LOG.
        assertFalse(List.of(OcpAppType.OCP, OcpAppType.LOG)
                .contains(targets.get(OcpAlarmScope.ARBITRATION).getAppType()));
        assertEquals(OcpAppType.LOG, targets.get(OcpAlarmScope.ARBITRATION_LOG).getAppType());
        // In both HOST and HOSTLOG, plain's IP maps to an entry whose id and hostId both equal
        // plain's id.
        for (OcpAlarmScope scope : List.of(OcpAlarmScope.HOST, OcpAlarmScope.HOSTLOG)) {
            AlarmTargetInstance.AlarmTargetHost host = hosts(targets.get(scope)).get(plain.getInnerIpAddress());
            assertEquals(plain.getId(), host.getId());
            assertEquals(plain.getId(), host.getHostId());
        }
        Map<String, AlarmTargetInstance.AlarmTargetHost> backupHosts = hosts(targets.get(OcpAlarmScope.BACKUP));
        assertEquals(backup.getId(), backupHosts.get(backup.getInnerIpAddress()).getHostId());
        // plain has no backup service, so its IP must be absent from the BACKUP hosts.
        assertFalse(backupHosts.containsKey(plain.getInnerIpAddress()));
        for (OcpAlarmScope scope : List.of(OcpAlarmScope.ARBITRATION, OcpAlarmScope.ARBITRATION_LOG)) {
            AlarmTargetInstance instance = targets.get(scope).getIncludeTargets().get(0);
            // Arbitration scopes list plain's IP too, but with a null hostId.
            assertNull(hosts(targets.get(scope)).get(plain.getInnerIpAddress()).getHostId());
            // arbitration is reassigned above, so it is not effectively final; its id is copied to
            // a local for use in the lambda.
            long id = arbitration.getId();
            assertEquals(arbitration.getSvrPort(), instance.getArbitrations().stream()
                    .filter(a -> a.getId() == id).findFirst().orElseThrow().getSvrPort());
        }

        Map<String, String> vpcs = alarmTargetService.getVpcTargets().stream()
                .collect(Collectors.toMap(VPCTarget::getIp, VPCTarget::getVpcName));
        assertEquals(vpc.getName(), vpcs.get(plain.getInnerIpAddress()));
        // backup has no VPC, and its IP is expected to map to the name "system".
        assertEquals("system", vpcs.get(backup.getInnerIpAddress()));
    }

    /**
     * Reads only the first include target's hosts, keyed by IP; on a repeated IP the merge
     * function keeps the later entry.
     */
    private static Map<String, AlarmTargetInstance.AlarmTargetHost> hosts(AlarmTarget target) {
        return target.getIncludeTargets().get(0).getHosts().stream()
                .collect(Collectors.toMap(AlarmTargetInstance.AlarmTargetHost::getHostIp, h -> h, (a, b) -> b));
    }

}

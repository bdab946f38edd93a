/*
 * Checks HostManagerImpl inside a full Spring Boot context, using hosts made by HostFixtures,
 * agent records saved through AgentInstallationTaskService and an SSH server that the fixture
 * hosts point at. One test covers the mgragent port lookup, one covers SSH reads, and one covers
 * hardware-config updates. The two private helpers build a HostInfoResult from a CPU range and
 * flags, and reduce a stored HardwareConfig to a comparable list.
 */
package com.veldevel.ocp.compute.host.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.constant.credential.SshType;
import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;
import com.veldevel.ocp.core.model.credential.SshSecret;
import com.veldevel.ocp.core.model.host.HardwareConfig;
import com.veldevel.ocp.executor.model.compute.HostInfo;
import com.veldevel.ocp.executor.model.compute.HostInfoResult;
import com.veldevel.ocp.service.compute.AgentInstallationTaskService;
import com.veldevel.ocp.support.HostFixtures;
import com.veldevel.ocp.support.TestSshServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class HostManagerImplTest {

    @Autowired
    private HostManagerImpl hostManager;
    @Autowired
    private HostFixtures fixtures;
    @Autowired
    private AgentInstallationTaskService agentService;
    @Autowired
    private HostRepository hostRepository;

    @Test
    void findsTheMgragentPortPublishedOrInner() {
        long id = fixtures.host(HostStatus.AVAILABLE).getId();
        // No agent record exists for a fresh host yet, so the lookup fails with NotFoundException
        // even when the mapping list is empty.
        assertThrows(NotFoundException.class, () -> hostManager.findMgragentPort(id, List.of()));
        agentService.saveHostAgentRecords(id, "1.0.0", false, "/tmp/agent", 40001, 40002, null);
        // Mappings are "published:inner" pairs. The stored inner port is 40001, so the pair
        // "30001:40001" matches even though it comes second, and its published half "30001" is
        // returned.
        assertEquals("30001", hostManager.findMgragentPort(id, List.of("30002:40002", "30001:40001")));
        // With no mapping list, the lookup falls back to the stored inner port, returned as a
        // string.
        assertEquals("40001", hostManager.findMgragentPort(id, null));
    }

    @Test
    void readsTheHostOverSsh() throws Exception {
        HostEntity host = fixtures.host(HostStatus.AVAILABLE);
        String ip = host.getInnerIpAddress();
        int port = host.getSshPort();
        String user = TestSshServer.USER;
        String pw = TestSshServer.PASSWORD;
        // The expected values come from the local /proc, so these assertions hold only when the
        // SSH server runs on this same Linux machine.
        String hostname = Files.readString(Path.of("/proc/sys/kernel/hostname")).trim();
        String kernel = Files.readString(Path.of("/proc/sys/kernel/osrelease")).trim();
        // echo prints "hi" plus a newline, so a match shows that the command output comes back
        // with its trailing newline removed.
        assertEquals("hi", hostManager.executeSshCommand(ip, port, user, pw, "echo hi"));
        assertEquals(hostname, hostManager.getHostName(ip, port, user, pw));
        assertEquals(kernel, hostManager.getOperatingSystem(ip, port, user, pw));
        // The command false exits with status 1, and the test expects any nonzero exit to surface
        // as IllegalArgumentException carrying COMPUTE_HOST_TEST_CONNECTION_FAILED.
        assertEquals(ErrorCodes.COMPUTE_HOST_TEST_CONNECTION_FAILED, assertThrows(IllegalArgumentException.class,
                () -> hostManager.executeSshCommand(ip, port, user, pw, "false")).getErrorCode());
        HostInfo info = hostManager.getHostInfo(1L, ip, port, new SshSecret(user, SshType.PASSWORD, pw, null));
        assertEquals(List.of(hostname, kernel), List.of(info.getHostname(), info.getKernel()));
        assertEquals(ip, hostManager.getInnerIpAddress(host.getId()));
        assertTrue(hostManager.getServerClockDiff(host).isPresent());
    }

    @Test
    void updatesHardwareConfigOnlyWhenItChanges() {
        long id = fixtures.host(HostStatus.AVAILABLE).getId();
        // A host that has never reported hardware has no config, so the lookup returns null rather
        // than an empty object.
        assertNull(hostManager.getHardwareConfig(id));
        hostManager.updateHardwareConfig(id, hostInfo("0-3", "sse", "avx2"));
        // The avx2 flag among the CPU flags sets avx2Supported to true. The range "0-3" is stored
        // as given.
        assertEquals(Arrays.asList("0-3", true), config(id));
        OffsetDateTime updated = hostRepository.findById(id).orElseThrow().getUpdateTime();
        hostManager.updateHardwareConfig(id, hostInfo("0-3", "avx2"));
        // The second report drops only sse, and the stored range and avx2 outcome stay the same,
        // so the row's update time must not move. No write is expected when the derived config is
        // unchanged.
        assertEquals(updated, hostRepository.findById(id).orElseThrow().getUpdateTime());
        hostManager.updateHardwareConfig(id, hostInfo("0-1"));
        // A new range without avx2 is written, and avx2Supported becomes false rather than staying
        // true.
        assertEquals(Arrays.asList("0-1", false), config(id));

        HostEntity arm = fixtures.host(HostStatus.AVAILABLE);
        arm.setArchitecture("aarch64");
        long armId = hostRepository.save(arm).getId();
        hostManager.updateHardwareConfig(armId, hostInfo("0-1", "avx2"));
        // On an aarch64 host the avx2 flag is ignored and avx2Supported stays null.
        assertEquals(Arrays.asList("0-1", null), config(armId));
    }

    /**
     * Dereferences the config directly, so call it only after a config has been stored for the
     * host.
     */
    private List<Object> config(long id) {
        HardwareConfig config = hostManager.getHardwareConfig(id);
        // Arrays.asList is used because List.of rejects nulls, and the aarch64 case expects a null
        // avx2 value.
        return Arrays.asList(config.getOnlineCpuCoreRange(), config.getAvx2Supported());
    }

    private static HostInfoResult hostInfo(String range, String... flags) {
        HostInfoResult result = new HostInfoResult();
        result.setOnlineCpuCoreRange(range);
        result.setCpuFlags(List.of(flags));
        return result;
    }

}

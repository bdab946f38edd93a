/*
 * Integration tests for HostCheckManagerImpl in a full Spring context. Hosts come from
 * HostFixtures, and where a check must reach an agent, a real agent process is started with
 * fixtures.startAgent. Each test seeds metadb rows through repositories or small helpers and runs
 * one check. It then reads the outcome from published metric lines, listed alarms, recorded
 * application events or reloaded rows. PropertyManager settings are flipped with
 * ReflectionTestUtils and reset in finally blocks, because the context shares that bean; started
 * processes are also destroyed in finally blocks.
 */
package com.veldevel.ocp.compute.host.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.alarm.OcpAlarmService;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.core.constant.compute.HostAgentStatus;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.metadb.repo.bindCpuCore.CpuBindCoreConfigEntity;
import com.veldevel.ocp.core.metadb.repo.bindCpuCore.CpuBindCoreConfigRepository;
import com.veldevel.ocp.core.metadb.repo.bindCpuCore.CpuBindCoreServerStateEntity;
import com.veldevel.ocp.core.metadb.repo.bindCpuCore.CpuBindCoreServerStateRepository;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostProcessEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostProcessMetaEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostServiceEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostProcessMetaRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostProcessRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostServiceRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObServerRepository;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.monitor.MetricPublishService;
import com.veldevel.ocp.monitor.model.metric.MetricLine;
import com.veldevel.ocp.service.compute.AgentInstallationTaskService;
import com.veldevel.ocp.support.HostFixtures;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.event.ApplicationEvents;
import org.springframework.test.context.event.RecordApplicationEvents;
import org.springframework.test.util.ReflectionTestUtils;

@SpringBootTest
@RecordApplicationEvents
class HostCheckManagerImplTest {

    @Autowired
    private HostCheckManagerImpl manager;
    @Autowired
    private HostFixtures fixtures;
    @Autowired
    private HostService hostService;
    @Autowired
    private MetricPublishService metrics;
    @Autowired
    private OcpAlarmService alarms;
    @Autowired
    private ApplicationEvents events;
    @Autowired
    private PropertyManager propertyManager;
    @Autowired
    private JdbcTemplate jdbc;
    @Autowired
    private AgentInstallationTaskService agentInstallation;
    @Autowired
    private HostRepository hostRepository;
    @Autowired
    private HostServiceRepository hostServiceRepository;
    @Autowired
    private HostAgentRepository hostAgentRepository;
    @Autowired
    private HostProcessRepository processRepository;
    @Autowired
    private HostProcessMetaRepository processMetaRepository;
    @Autowired
    private CpuBindCoreConfigRepository configRepository;
    @Autowired
    private CpuBindCoreServerStateRepository stateRepository;
    @Autowired
    private ObServerRepository obServerRepository;

    @Test
    void answeringAgentBringsHostBackAndRefreshesProcesses() {
        // An OFFLINE and a SHUTDOWN host, each given a running agent, show which status each
        // returns to.
        HostEntity offline = fixtures.host(HostStatus.OFFLINE);
        HostEntity shutdown = fixtures.host(HostStatus.SHUTDOWN);
        // OB_CLUSTER service named c1:7; the metric label below takes only the part before the
        // colon.
        service(offline, HostServiceType.OB_CLUSTER, "c1:7");
        Process a1 = fixtures.startAgent(offline);
        Process a2 = fixtures.startAgent(shutdown);
        try {
            // Two process rows for the check to refresh: python3 should be found running,
            // no-such-daemon should not.
            process(offline, "python3");
            process(offline, "no-such-daemon");
            manager.checkHostStatus(hostService.findHost(offline.getId()));
            manager.checkHostStatus(hostService.findHost(shutdown.getId()));

            // host_available for the offline host is 1.0 with reason success and cluster name c1
            // taken from c1:7.
            MetricLine line = lines("host_available", offline.getInnerIpAddress()).get(0);
            assertEquals(1.0, line.getValue());
            assertEquals("success", line.getLabels().get("failed_reason"));
            assertEquals("c1", line.getLabels().get("ob_cluster_name"));
            // An answering agent moves OFFLINE to ONLINE but SHUTDOWN to AVAILABLE.
            assertEquals(HostStatus.ONLINE, status(offline));
            assertEquals(HostStatus.AVAILABLE, status(shutdown));
            // Process rows keyed by their meta alias: python3 is RUNNING with a pid,
            // no-such-daemon is STOPPED.
            Map<String, HostProcessEntity> processes = processRepository.findAllByHostId(offline.getId()).stream()
                    .collect(Collectors.toMap(p -> p.getMeta().getAlias(), p -> p));
            assertEquals("RUNNING", processes.get("python3").getStatus());
            assertNotNull(processes.get("python3").getPid());
            assertEquals("STOPPED", processes.get("no-such-daemon").getStatus());
        } finally {
            // Agents are stopped even when an assertion fails, so no process outlives the test.
            a1.destroy();
            a2.destroy();
        }
    }

    @Test
    void silentAgentTakesHostOfflineOnce() {
        HostEntity host = fixtures.host(HostStatus.AVAILABLE);
        // The host's agent records point at free ports where no agent is started.
        silentAgent(host);
        // The same snapshot serves both checks, so the second check also starts from AVAILABLE.
        Host stale = hostService.findHost(host.getId());
        manager.checkHostStatus(stale);
        manager.checkHostStatus(stale);

        // Both checks publish host_available. The first is 0.0, with a reason starting "connect to
        // agent" and the IP.
        List<MetricLine> lines = lines("host_available", host.getInnerIpAddress());
        assertEquals(2, lines.size());
        assertEquals(0.0, lines.get(0).getValue());
        assertTrue(lines.get(0).getLabels().get("failed_reason")
                .startsWith("connect to agent " + host.getInnerIpAddress()));
        assertEquals(HostStatus.OFFLINE, status(host));
        // Only one AVAILABLE to OFFLINE event is recorded for this host, although both checks
        // began from an AVAILABLE snapshot.
        List<HostStatusTransitionEvent> sent = events.stream(HostStatusTransitionEvent.class)
                .filter(e -> e.getHostId().equals(host.getId())).toList();
        assertEquals(1, sent.size());
        assertEquals(HostStatus.AVAILABLE, sent.get(0).getFromStatus());
        assertEquals(HostStatus.OFFLINE, sent.get(0).getToStatus());
        // The host's agent row is marked OFFLINE as well.
        assertEquals(HostAgentStatus.OFFLINE, hostAgentRepository.findByHostId(host.getId()).orElseThrow().getStatus());
    }

    @Test
    void agentStatusPublishesProcessStatusMetrics() {
        HostEntity host = fixtures.host(HostStatus.ONLINE);
        Process agent = fixtures.startAgent(host);
        try {
            manager.checkHostAgentStatus(host.getId());
            // One host_agent_process_status line per agent daemon, keyed by its process label; all
            // three are 1.0 with process_status RUNNING.
            Map<String, MetricLine> byProcess = lines("host_agent_process_status", host.getInnerIpAddress()).stream()
                    .collect(Collectors.toMap(l -> l.getLabels().get("process"), l -> l));
            assertEquals(Set.of("OCP_AGENTD", "OCP_MGRAGENTD", "OCP_MONAGENTD"), byProcess.keySet());
            byProcess.values().forEach(l -> {
                assertEquals(1.0, l.getValue());
                assertEquals("RUNNING", l.getLabels().get("process_status"));
            });
        } finally {
            agent.destroy();
        }
        // Host id 0 is rejected with java.lang.IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> manager.checkHostAgentStatus(0));
    }

    @Test
    void versionMismatchPastOffsetRaisesAlarm() {
        // A version differing from the expected one, on a host whose update_time is 20 minutes
        // back.
        Host old = versionHost("0.9.0-20250101000000", 20);
        // Same 1.0.0 version with a different build stamp, also 20 minutes back.
        Host otherBuild = versionHost("1.0.0-20240101000000", 20);
        // Both install times are 20 minutes back, which counts as past the wait the check allows.
        Map<Long, OffsetDateTime> installed = Map.of(old.getId(), ago(20), otherBuild.getId(), ago(20));
        manager.concurrentCheckHostsVersion(List.of(old, otherBuild), installed);

        // Labels: ocp_agent_version is the host's version without its last six digits;
        // ocp_agent_version_full shows 1.0.0 in the same form.
        OcpAlarm alarm = alarms(old).get(0);
        assertEquals("0.9.0-20250101", alarm.labels().get("ocp_agent_version"));
        assertEquals("1.0.0-20250101", alarm.labels().get("ocp_agent_version_full"));
        // A differing build alone raises no alarm while ocpBuildVersionCheck is off.
        assertTrue(alarms(otherBuild).isEmpty());

        // With ocpBuildVersionCheck on, the same host alarms; finally resets the flag to false so
        // other tests see it off.
        ReflectionTestUtils.setField(propertyManager, "ocpBuildVersionCheck", true);
        try {
            manager.concurrentCheckHostsVersion(List.of(otherBuild), installed);
        } finally {
            ReflectionTestUtils.setField(propertyManager, "ocpBuildVersionCheck", false);
        }
        // That alarm reports the host's own build-stamped version.
        assertEquals("1.0.0-20240101", alarms(otherBuild).get(0).labels().get("ocp_agent_version"));
    }

    @Test
    void versionCheckSkipsRecentlyUpdatedOrInstalledHosts() {
        // All three run 0.9.0, so only timing decides: updated 5 minutes back, installed 5 minutes
        // back, or absent from the install-time map.
        Host updated = versionHost("0.9.0-20250101000000", 5);
        Host installedRecently = versionHost("0.9.0-20250101000000", 20);
        Host noInstallTime = versionHost("0.9.0-20250101000000", 20);
        // Under the configured offset, 20 minutes counts as past it and 5 minutes does not; a host
        // missing from the map is skipped too.
        manager.concurrentCheckHostsVersion(List.of(updated, installedRecently, noInstallTime),
                Map.of(updated.getId(), ago(20), installedRecently.getId(), ago(5)));
        assertTrue(alarms(updated).isEmpty());
        assertTrue(alarms(installedRecently).isEmpty());
        assertTrue(alarms(noInstallTime).isEmpty());
    }

    @Test
    void clockDiffForIpv4HostsOfSystemVpc() {
        // Two ONLINE hosts in the system VPC; the second gets address ::1 on its Host object only,
        // not in the metadb.
        Host v4 = hostService.findHost(fixtures.host(HostStatus.ONLINE).getId());
        Host v6 = hostService.findHost(fixtures.host(HostStatus.ONLINE).getId());
        v6.setInnerIpAddress("::1");
        manager.concurrentCheckHostsClockDiff(List.of(v4, v6));
        // The IPv4 host gets exactly one clock_diff_milliseconds line, with an absolute value
        // under 1000 ms.
        List<MetricLine> lines = lines("clock_diff_milliseconds", v4.getInnerIpAddress());
        assertEquals(1, lines.size());
        assertTrue(Math.abs(lines.get(0).getValue()) < 1000);
        // The IPv6 host gets none.
        assertTrue(lines("clock_diff_milliseconds", "::1").isEmpty());
    }

    @Test
    void clockDiffSkippedWhenDisabledOrOutsideSystemVpc() {
        Host otherVpc = hostService.findHost(fixtures.host(HostStatus.ONLINE).getId());
        // vpcId 99, set on the in-memory Host only, puts it outside the system VPC.
        otherVpc.setVpcId(99L);
        Host disabled = hostService.findHost(fixtures.host(HostStatus.ONLINE).getId());
        // Checked with the setting still on, so only the VPC causes the skip.
        manager.concurrentCheckHostsClockDiff(List.of(otherVpc));
        // This check runs with enableCheckHostClockDiff off. finally sets it back to true on the
        // shared bean.
        ReflectionTestUtils.setField(propertyManager, "enableCheckHostClockDiff", false);
        try {
            manager.concurrentCheckHostsClockDiff(List.of(disabled));
        } finally {
            ReflectionTestUtils.setField(propertyManager, "enableCheckHostClockDiff", true);
        }
        assertTrue(lines("clock_diff_milliseconds", otherVpc.getInnerIpAddress()).isEmpty());
        assertTrue(lines("clock_diff_milliseconds", disabled.getInnerIpAddress()).isEmpty());
    }

    @Test
    void cpuBindAlarmComparesAgentRangeWithMetadb() throws Exception {
        HostEntity host = fixtures.host(HostStatus.ONLINE);
        int port = HostFixtures.freePort();
        Process observer = new ProcessBuilder("python3", "-m", "http.server", String.valueOf(port),
                "--bind", "127.0.0.1").start();
        Process agent = fixtures.startAgent(host);
        try {
            // Waits until the server listens, so the process is up before the check.
            waitForPort(port);
            // The process's actual allowed CPUs: the second field of its Cpus_allowed_list line in
            // Linux's /proc/<pid>/status.
            String actual = Files.readAllLines(Path.of("/proc/" + observer.pid() + "/status")).stream()
                    .filter(l -> l.startsWith("Cpus_allowed_list:")).findFirst().orElseThrow().split("\\s+")[1];
            // ObServer row with the server's port as sql port, referenced by every state row
            // below.
            ObServerEntity server = new ObServerEntity();
            server.setSqlPort(port);
            server = obServerRepository.save(server);
            // Unique base id; the configs use it, +1 and +2, so each gets its own ob_cluster_id
            // label.
            long cluster = HostFixtures.next();
            // Three configs: the process's real range, enabled; range 0,63, enabled; range 0,63,
            // disabled.
            manager.concurrentCheckCpuBindCore(List.of(hostService.findHost(host.getId())), Map.ofEntries(
                    bind(host, server, cluster, actual, true), bind(host, server, cluster + 1, "0,63", true),
                    bind(host, server, cluster + 2, "0,63", false)));

            // One alarm-status value per cluster: 0.0 for the matching range, 1.0 for the enabled
            // range 0,63, which must differ from the real list, and 0.0 for the disabled state.
            Map<String, Double> values = lines("host_process_cpu_bind_core_alarm_status", host.getInnerIpAddress())
                    .stream().collect(Collectors.toMap(l -> l.getLabels().get("ob_cluster_id"), MetricLine::getValue));
            assertEquals(Map.of(String.valueOf(cluster), 0.0, String.valueOf(cluster + 1), 1.0,
                    String.valueOf(cluster + 2), 0.0), values);
        } finally {
            observer.destroy();
            agent.destroy();
        }
    }

    /**
     * Saves an OB config with the range for the cluster and one server state for the host's IP and
     * the observer, and returns the pair in the map shape that concurrentCheckCpuBindCore takes.
     */
    private Map.Entry<CpuBindCoreConfigEntity, List<CpuBindCoreServerStateEntity>> bind(HostEntity host,
            ObServerEntity server, long clusterId, String range, boolean enabled) {
        CpuBindCoreConfigEntity config = new CpuBindCoreConfigEntity();
        config.setClusterId(clusterId);
        config.setTargetType("OB");
        config.setCpuCoreBindRange(range);
        config = configRepository.save(config);
        CpuBindCoreServerStateEntity state = new CpuBindCoreServerStateEntity();
        state.setConfigId(config.getId());
        state.setServerIp(host.getInnerIpAddress());
        state.setServerId(server.getId());
        state.setEnabled(enabled);
        return Map.entry(config, List.of(stateRepository.save(state)));
    }

    /**
     * ONLINE host with agent records of the given version. update_time is then set back through
     * plain SQL, and the Host is reloaded so the check sees that time.
     */
    private Host versionHost(String agentVersion, int updatedMinutesAgo) {
        HostEntity host = fixtures.host(HostStatus.ONLINE);
        agentInstallation.saveHostAgentRecords(host.getId(), agentVersion, false, "/tmp", 1, 2, null);
        jdbc.update("update compute_host set update_time = ? where id = ?", ago(updatedMinutesAgo), host.getId());
        return hostService.findHost(host.getId());
    }

    /**
     * Agent credential plus agent records on two free ports where nothing is started, so
     * connecting to the agent fails.
     */
    private void silentAgent(HostEntity host) {
        fixtures.agentCredential(host.getId(), HostFixtures.AGENT_PASSWORD);
        agentInstallation.saveHostAgentRecords(host.getId(), "1.0.0-20250101000000", false, "/tmp",
                HostFixtures.freePort(), HostFixtures.freePort(), null);
    }

    private void service(HostEntity host, HostServiceType type, String name) {
        HostServiceEntity service = new HostServiceEntity();
        service.setHost(host);
        service.setType(type);
        service.setName(name);
        hostServiceRepository.save(service);
    }

    /**
     * Reuses the process meta with this alias or creates it, so repeated aliases share one meta
     * row; then saves a process row linking host and meta.
     */
    private void process(HostEntity host, String alias) {
        HostProcessMetaEntity meta = processMetaRepository.findByAlias(alias).orElseGet(() -> {
            HostProcessMetaEntity created = new HostProcessMetaEntity();
            created.setAlias(alias);
            return processMetaRepository.save(created);
        });
        HostProcessEntity process = new HostProcessEntity();
        process.setHost(host);
        process.setMeta(meta);
        processRepository.save(process);
    }

    /**
     * Reads the status from the metadb, because the entity in hand still holds the old value.
     */
    private HostStatus status(HostEntity host) {
        return hostRepository.findById(host.getId()).orElseThrow().getStatus();
    }

    /**
     * Published lines with this name whose svr_ip label equals ip; calling ip.equals keeps lines
     * without the label from throwing.
     */
    private List<MetricLine> lines(String name, String ip) {
        return metrics.getLines().stream()
                .filter(l -> l.getName().equals(name) && ip.equals(l.getLabels().get("svr_ip"))).toList();
    }

    /**
     * Alarms of type host_agent_version_not_same for this host's inner IP.
     */
    private List<OcpAlarm> alarms(Host host) {
        return alarms.listAlarms().stream().filter(a -> a.alarmType().equals("host_agent_version_not_same")
                && host.getInnerIpAddress().equals(a.labels().get("svr_ip"))).toList();
    }

    private static OffsetDateTime ago(int minutes) {
        return OffsetDateTime.now().minusMinutes(minutes);
    }

    /**
     * Tries to connect up to 100 times, sleeping 100 ms after each failed try (about 10 s).
     * Returns at the first connection, and also returns without error after the last try.
     */
    private static void waitForPort(int port) throws InterruptedException {
        for (int i = 0; i < 100; i++, Thread.sleep(100)) {
            // The socket only probes the port; try-with-resources closes it at once.
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
            }
        }
    }

}

/*
 * Integration tests for HostServiceImpl covering host creation, import, update, stop and start,
 * deletion, queries, tagging and batch checks across hosts. They run against real local agent
 * processes, a test SSH server bound to each loopback address, and the task engine, whose
 * asynchronous tasks are followed by polling the task repository. freshIp hands out unused
 * loopback addresses so tests do not share hosts. Helpers at the end poll tasks until they leave
 * RUNNING, assert that every record and credential of a deleted host is gone, and find or kill
 * agent processes by text in their command lines.
 */
package com.veldevel.ocp.compute.host.service;

import static com.veldevel.ocp.core.task.engine.constants.SubtaskState.ROLLED_BACK;
import static com.veldevel.ocp.core.task.engine.constants.SubtaskState.RUNNING;
import static com.veldevel.ocp.core.task.engine.constants.SubtaskState.SUCCESSFUL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.alarm.OcpAlarmService;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.compute.checker.entity.SystemCheckerStatusEntity;
import com.veldevel.ocp.compute.checker.entity.SystemCheckerStatusRepository;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.compute.host.manager.HostCredentialManagerImpl;
import com.veldevel.ocp.compute.host.manager.HostServiceManagerImpl;
import com.veldevel.ocp.compute.host.model.CheckHostDirectoryResult;
import com.veldevel.ocp.compute.host.model.CheckHostPortOccupiedResult;
import com.veldevel.ocp.compute.host.param.BatchCheckHostDirectoryRequest;
import com.veldevel.ocp.compute.host.param.BatchCheckHostUserExistsRequest;
import com.veldevel.ocp.compute.host.param.BatchCheckPortOccupiedRequest;
import com.veldevel.ocp.compute.host.param.BatchCreateHostRequest;
import com.veldevel.ocp.compute.host.param.BatchDeleteHostRequest;
import com.veldevel.ocp.compute.host.param.FindHostParams;
import com.veldevel.ocp.compute.host.param.ImportHostRequest;
import com.veldevel.ocp.compute.host.param.QueryHostParams;
import com.veldevel.ocp.compute.host.param.UpdateHostRequest;
import com.veldevel.ocp.core.constant.compute.HostAgentStatus;
import com.veldevel.ocp.core.constant.compute.HostKind;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentEntity;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostProcessEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostProcessRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostServiceRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyClusterRepository;
import com.veldevel.ocp.core.metadb.repo.tag.TagResourceAction;
import com.veldevel.ocp.core.metadb.repo.task.SubtaskInstanceEntity;
import com.veldevel.ocp.core.metadb.repo.task.SubtaskInstanceRepository;
import com.veldevel.ocp.core.metadb.repo.task.TaskInstanceRepository;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.core.model.host.HostDirectory;
import com.veldevel.ocp.core.model.host.HostOverview;
import com.veldevel.ocp.core.model.host.RemoteHostInfo;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.constants.SubtaskState;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.tag.entity.TagEntity;
import com.veldevel.ocp.core.tag.entity.TagRepository;
import com.veldevel.ocp.core.tag.model.Tag;
import com.veldevel.ocp.core.tag.param.ResourceTagRequest;
import com.veldevel.ocp.executor.model.file.HostDirectoryPermission;
import com.veldevel.ocp.executor.model.file.HostDirectoryPermissionCheckResult;
import com.veldevel.ocp.monitor.MetricPublishService;
import com.veldevel.ocp.monitor.OcpExporterService;
import com.veldevel.ocp.monitor.model.metric.MetricLine;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.support.HostFixtures;
import com.veldevel.ocp.support.TestSshServer;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;

@SpringBootTest
class HostServiceImplTest {

    /**
     * The version the installed and imported agents are expected to report.
     */
    private static final String AGENT_VERSION = "1.0.0-20250101000000";

    @Autowired
    private HostServiceImpl hostService;
    @Autowired
    private HostFixtures fixtures;
    @Autowired
    private HostRepository hostRepository;
    @Autowired
    private HostAgentRepository agentRepository;
    @Autowired
    private HostProcessRepository processRepository;
    @Autowired
    private HostServiceRepository serviceRepository;
    @Autowired
    private TaskInstanceRepository taskRepository;
    @Autowired
    private SubtaskInstanceRepository subtaskRepository;
    @Autowired
    private CredentialService credentialService;
    @Autowired
    private HostCredentialManagerImpl credentialManager;
    @Autowired
    private HostServiceManagerImpl hostServiceManager;
    @Autowired
    private RemoteExecutorFactory executorFactory;
    @Autowired
    private OcpAlarmService alarmService;
    @Autowired
    private OcpExporterService exporterService;
    @Autowired
    private MetricPublishService metricPublishService;
    @Autowired
    private TagRepository tagRepository;
    @Autowired
    private ObproxyClusterRepository obproxyClusterRepository;
    @Autowired
    private SystemCheckerStatusRepository checkerRepository;
    @Autowired
    private PropertyManager propertyManager;

    @Test
    void addHostsWithTheSamePortsInstallsAgentsAndDeleteUninstallsThem() throws Exception {
        // Two fresh addresses in one request, so both hosts get the same agent ports.
        BatchCreateHostRequest request = createRequest(freshIp(), freshIp());
        int mgrPort = request.getMgragentPort();
        try {
            List<TaskInstance> tasks = hostService.batchCreateHost(request);
            // One task per host in the request.
            assertEquals(2, tasks.size());
            // Ids are looked up by address and SSH port in the order of the host list; the next
            // assertion then checks that each host's operating task is the task at the same index.
            List<Long> ids = ids(request.getHostBasicDataList(), data -> hostService.findByInnerIpAddressAndSshPort(
                    data.getInnerIpAddress(), request.getSshPort()).getId());
            assertEquals(ids(tasks, TaskInstance::getId), ids(ids, id -> hostService.findHost(id)
                    .getOperatingTaskInstanceId()));
            List<String> homes = new ArrayList<>();
            for (int i = 0; i < 2; i++) {
                long id = ids.get(i);
                long taskId = tasks.get(i).getId();
                // waitTask gives up after about 60 seconds, in which case it returns RUNNING and
                // this fails.
                assertEquals(SUCCESSFUL, waitTask(taskId));
                assertTrue(subtaskRepository.findAllByTaskIdOrderBySeq(taskId).stream()
                        .allMatch(s -> s.getState() == SUCCESSFUL));
                Host host = hostService.findHost(id);
                assertEquals(HostStatus.AVAILABLE, host.getStatus());
                assertEquals(AGENT_VERSION, host.getHostAgentVersion());
                HostAgentEntity agent = agentRepository.findByHostId(id).orElseThrow();
                assertEquals(mgrPort, agent.getMgrPort());
                assertEquals(request.getMonagentPort(), agent.getMonPort());
                // not inside the configured home that an imported host records, and one home per host
                assertFalse(Path.of(agent.getHomePath()).startsWith(propertyManager.getOcpAgentHomePath()));
                // Each host must get a home path of its own, so the list collects the homes seen
                // so far.
                assertFalse(homes.contains(agent.getHomePath()));
                homes.add(agent.getHomePath());
                // Three process records per host.
                assertEquals(3, processRepository.findAllByHostId(id).size());
                assertNotNull(executorFactory.createAgentExecutor(id).getHostTime());
            }
            assertFalse(listening(mgrPort)); // each agent listens on its host's address only

            // The call returns before the delete work finishes, so the host row may still be there
            // in DELETING or already be gone; orElse(DELETING) accepts both.
            hostService.deleteHost(ids.get(0), false, true);
            assertEquals(HostStatus.DELETING, hostRepository.findById(ids.get(0)).map(HostEntity::getStatus)
                    .orElse(HostStatus.DELETING));
            // The delete task is found by searching this host's tasks by the name Delete host and
            // taking the first.
            assertEquals(SUCCESSFUL, waitTask(taskRepository.search(ids.get(0), null, "Delete host", null,
                    Pageable.unpaged()).getContent().get(0).getId()));
            assertGone(ids.get(0));
            // The agent is matched by its quoted home path in the command line, so only the
            // deleted host's agent is waited on.
            assertTrue(waitNoAgent("--home '" + homes.get(0) + "'"));
            assertFalse(Files.exists(Path.of(homes.get(0))));
            // The other host's agent still answers, so deleting one host left the agent on the
            // same ports alone.
            assertNotNull(executorFactory.createAgentExecutor(ids.get(1)).getHostTime());
            String ip = request.getHostBasicDataList().get(0).getInnerIpAddress();
            // An alarm labelled with the deleted host's address is expected afterwards.
            assertTrue(alarmService.listAlarms().stream().anyMatch(a -> ip.equals(a.labels().get("svr_ip"))));
            // added again while the other host's agent listens on the same ports
            request.setHostBasicDataList(request.getHostBasicDataList().subList(0, 1));
            // Re-adding the first address reuses the same ports and must still succeed.
            assertEquals(SUCCESSFUL, waitTask(hostService.batchCreateHost(request).get(0).getId()));
        } finally {
            // Runs whatever failed, so agents started with this port do not linger into later
            // tests.
            killAgent(mgrPort);
        }
    }

    @Test
    void importHostWithRunningAgentAndDeleteIt() throws Exception {
        // The agent for the import is started by the test in the configured home path, which is
        // the path the create test asserts installed agents avoid.
        Path home = Files.createDirectories(Path.of(propertyManager.getOcpAgentHomePath()));
        // A stub agent on fixed ports 62888 and 62889 with the fixture credentials, logging to
        // agent.log in its home.
        Process agent = new ProcessBuilder("python3", "stubs/agent/agent.py", "--home", home.toString(),
                "--mgr-port", "62888", "--mon-port", "62889", "--username", HostFixtures.AGENT_USER,
                "--password", HostFixtures.AGENT_PASSWORD).redirectErrorStream(true)
                .redirectOutput(home.resolve("agent.log").toFile()).start();
        try {
            String ip = freshIp();
            String name = "imported-" + HostFixtures.next();
            ImportHostRequest request = new ImportHostRequest();
            request.setInnerIpAddress(ip);
            request.setSshPort(TestSshServer.port(ip));
            request.setHostname(name);
            request.setOperatingSystem("Debian GNU/Linux 12 x86_64");
            request.setKind(HostKind.PHYSICAL_MACHINE);
            request.setRegionName(name);
            request.setIdcName(name);
            request.setHostTypeName(name);
            request.setVpcId(1L);
            request.setAgentUsername(HostFixtures.AGENT_USER);
            request.setAgentPassword(HostFixtures.AGENT_PASSWORD);
            request.setCredentialId(fixtures.sshCredential("ssh-" + ip, TestSshServer.PASSWORD).getId());
            // A requested RPM version other than what the agent reports makes the import throw,
            // and no host row is left for the address.
            request.setRpmVersion("2.0.0-20250101000000");
            assertThrows(OcpException.class, () -> hostService.importHost(request));
            assertTrue(hostRepository.findByInnerIpAddress(ip).isEmpty());
            request.setRpmVersion(null);
            // Waits up to 50 times 100 ms, about 5 seconds, for the stub agent's port to accept
            // connections.
            for (int i = 0; i < 50 && !listening(62888); i++) {
                Thread.sleep(100);
            }

            Host host = hostService.importHost(request);
            HostEntity entity = hostRepository.findById(host.getId()).orElseThrow();
            assertEquals(HostStatus.AVAILABLE, host.getStatus());
            assertEquals(AGENT_VERSION, host.getHostAgentVersion());
            // The region, IDC and host type are expected under the names given in the request.
            assertEquals(name, entity.getIdc().getRegion().getName());
            assertEquals(name, entity.getIdc().getName());
            assertEquals(name, entity.getHostType().getName());
            assertEquals("x86_64", entity.getArchitecture());
            assertEquals(HostFixtures.AGENT_USER, credentialService.listCredentials(AccessTargetType.AGENT,
                    List.of(host.getId())).get(0).getAgentSecret().getUsername());
            // The SSH credential from the request is linked to the new host.
            assertEquals(request.getCredentialId(), credentialManager.nullSafeGetByHostId(host.getId()).getId());
            // Three process records with a status set.
            assertEquals(3, processRepository.findAllByHostId(host.getId()).stream()
                    .filter(p -> p.getStatus() != null).count());
            assertTrue(exporterService.isOnline(host.getId()));

            hostService.deleteHost(host.getId(), false, true);
            assertEquals(SUCCESSFUL, waitTask(taskRepository.search(host.getId(), null, "Delete host", null,
                    Pageable.unpaged()).getContent().get(0).getId()));
            // Deleting the host stops the imported agent, so the process exits within 10 seconds.
            assertTrue(agent.waitFor(10, TimeUnit.SECONDS));
        } finally {
            agent.destroy();
        }
    }

    @Test
    void updateHost() {
        HostEntity host = fixtures.host(HostStatus.AVAILABLE);
        long id = host.getId();
        UpdateHostRequest request = new UpdateHostRequest();
        request.setIdcId(fixtures.idc().getId());
        request.setTypeId(fixtures.hostType().getId());
        request.setSshPort(host.getSshPort());
        request.setAlias("alias");
        request.setDescription("desc");
        request.setIoPerformance("HIGH");
        // A credential with a wrong password makes the update fail its SSH check, so the new
        // credential is tried before anything is stored.
        request.setCredentialId(fixtures.sshCredential("bad-" + id, "wrong").getId());
        assertEquals(ErrorCodes.COMPUTE_HOST_SSH_FAILED, code(() -> hostService.updateHost(id, request)));

        request.setCredentialId(fixtures.sshCredential("new-" + id, TestSshServer.PASSWORD).getId());
        hostService.updateHost(id, request);
        HostEntity updated = hostRepository.findById(id).orElseThrow();
        assertEquals(request.getIdcId(), updated.getIdc().getId());
        assertEquals(request.getTypeId(), updated.getHostType().getId());
        assertEquals("alias", updated.getAlias());
        assertEquals("desc", updated.getDescription());
        assertEquals("HIGH", updated.getIoPerformance());
        // The host name is replaced by the hostname read over SSH.
        assertEquals(executorFactory.createSshExecutor(id).getHostInfo(60000).getHostname(), updated.getName());
        assertEquals(request.getCredentialId(), credentialManager.nullSafeGetByHostId(id).getId());

        HostEntity offline = fixtures.host(HostStatus.OFFLINE);
        // The offline host cannot be given the request's IDC; the message names the host's address
        // and says it is not AVAILABLE.
        OcpException moveRefused = assertThrows(OcpException.class, () -> hostService.updateHost(offline.getId(),
                request));
        assertEquals(ErrorCodes.COMPUTE_HOST_CHANGE_IDC_NOT_ALLOW, moveRefused.getErrorCode());
        assertTrue(moveRefused.getMessage().contains(offline.getInnerIpAddress() + " is not AVAILABLE"));
        // Hosts in NEW or DELETING are refused with a status error instead.
        assertEquals(ErrorCodes.COMPUTE_HOST_STATUS_NOT_VALID, code(() -> hostService.updateHost(
                fixtures.host(HostStatus.NEW).getId(), request)));
        assertEquals(ErrorCodes.COMPUTE_HOST_STATUS_NOT_VALID, code(() -> hostService.updateHost(
                fixtures.host(HostStatus.DELETING).getId(), request)));
    }

    @Test
    void forceDeleteNewHostRollsBackItsInstallAndTheHostCanBeAddedAgain() throws Exception {
        BatchCreateHostRequest request = createRequest(freshIp());
        // The trailing space keeps a port such as 1234 from matching a command line with 12345.
        String agentCommand = "--mgr-port " + request.getMgragentPort() + " ";
        try {
            long taskId = hostService.batchCreateHost(request).get(0).getId();
            long id = hostRepository.findByInnerIpAddress(request.getHostBasicDataList().get(0).getInnerIpAddress())
                    .get(0).getId();
            // Polls up to 400 times 50 ms, about 20 seconds.
            for (int i = 0; i < 400 && !agentRunning(agentCommand); i++) { // the install has started the agent
                Thread.sleep(50);
            }
            // Deleting while the create task is still running rolls that task back.
            hostService.deleteHost(id, true, true);
            assertEquals(ROLLED_BACK, taskRepository.findById(taskId).orElseThrow().getStatus());
            List<SubtaskInstanceEntity> subtasks = subtaskRepository.findAllByTaskIdOrderBySeq(taskId);
            assertTrue(subtasks.stream().allMatch(s -> s.getState().isTerminateState()));
            // In this task's subtask sequence the sixth step, index 5, is the agent install, as
            // the next assertion checks by name.
            SubtaskInstanceEntity install = subtasks.get(5);
            assertEquals(List.of("InstallOcpAgentTask", ROLLED_BACK), List.of(install.getName(), install.getState()));
            assertGone(id);
            assertTrue(waitNoAgent(agentCommand));
            // The agent home is read from the install subtask's saved context and must have been
            // removed by the rollback.
            assertFalse(Files.exists(Path.of(JsonUtils.parse(install.getContext(), Context.class)
                    .get(ContextKey.OCP_AGENT_HOME_PATH))));
            // The same request succeeds again after the rollback.
            assertEquals(SUCCESSFUL, waitTask(hostService.batchCreateHost(request).get(0).getId()));
        } finally {
            killAgent(request.getMgragentPort());
        }
    }

    @Test
    void forceDeleteOfflineHostRemovesServicesAndRecords() {
        HostEntity host = fixtures.host(HostStatus.AVAILABLE);
        long id = host.getId();
        String service = "proxy-" + id;
        // Reserving the host for a proxy service puts it in use, so deleting it while AVAILABLE is
        // refused.
        hostServiceManager.reserveHost(id, HostServiceType.OB_PROXY, service, "1.0", null);
        assertEquals(ErrorCodes.COMPUTE_HOST_STATUS_IN_USE, code(() -> hostService.deleteHost(id, true, false)));
        host.setStatus(HostStatus.OFFLINE);
        hostRepository.save(host);
        // Once OFFLINE, the delete succeeds without a task to wait on, and the service record goes
        // with the host.
        hostService.deleteHost(id, true, false);
        assertGone(id);
        assertTrue(serviceRepository.findAllByTypeAndName(HostServiceType.OB_PROXY, service).isEmpty());
    }

    @Test
    void batchDeleteHosts() throws Exception {
        HostEntity a = fixtures.host(HostStatus.AVAILABLE);
        HostEntity b = fixtures.host(HostStatus.AVAILABLE);
        Process agentA = fixtures.startAgent(a);
        Process agentB = fixtures.startAgent(b);
        try {
            // Unknown ids make the whole batch fail with NOT_FOUND, and the message lists each
            // missing id.
            OcpException missing = assertThrows(OcpException.class, () -> hostService.batchDeleteHost(
                    deleteRequest(a.getId(), -1L, -2L)));
            assertEquals(ErrorCodes.COMMON_NOT_FOUND, missing.getErrorCode());
            assertTrue(missing.getMessage().contains("-1") && missing.getMessage().contains("-2"));
            // Adding an OFFLINE host also fails the batch; host a is still present for the delete
            // that follows, so neither failure removed it.
            assertEquals(ErrorCodes.COMPUTE_HOST_STATUS_IN_USE, code(() -> hostService.batchDeleteHost(
                    deleteRequest(a.getId(), fixtures.host(HostStatus.OFFLINE).getId()))));

            List<TaskInstance> tasks = hostService.batchDeleteHost(deleteRequest(a.getId(), b.getId()));
            assertEquals(2, tasks.size());
            for (TaskInstance task : tasks) {
                assertEquals(SUCCESSFUL, waitTask(task.getId()));
            }
            assertGone(a.getId());
            assertGone(b.getId());
            // Both agents exit after their hosts are deleted.
            assertTrue(agentA.waitFor(10, TimeUnit.SECONDS) && agentB.waitFor(10, TimeUnit.SECONDS));
        } finally {
            agentA.destroy();
            agentB.destroy();
        }
    }

    @Test
    void stopAndStartHost() throws Exception {
        HostEntity host = fixtures.host(HostStatus.AVAILABLE);
        long id = host.getId();
        Process agent = fixtures.startAgent(host);
        try {
            // Stopping sets the host to SHUTDOWN and its agent to OFFLINE; starting brings both
            // back to AVAILABLE.
            Host stopped = hostService.stopHost(id);
            assertEquals(HostStatus.SHUTDOWN, stopped.getStatus());
            assertEquals(HostAgentStatus.OFFLINE, stopped.getHostAgentStatus());
            Host started = hostService.startHost(id);
            assertEquals(HostStatus.AVAILABLE, started.getStatus());
            assertEquals(HostAgentStatus.AVAILABLE, started.getHostAgentStatus());
            assertEquals(List.of("RUNNING", "RUNNING", "RUNNING"), ids(processRepository.findAllByHostId(id),
                    HostProcessEntity::getStatus));
            // All three process records carry the pid of the one stub agent process.
            assertTrue(processRepository.findAllByHostId(id).stream().allMatch(p -> p.getPid() == agent.pid()));

            agent.destroy();
            agent.waitFor();
            // Starting with the agent gone leaves the host OFFLINE and the status analysis says
            // OFFLINE.
            Host down = hostService.startHost(id);
            assertEquals(HostStatus.OFFLINE, down.getStatus());
            assertEquals("OFFLINE", down.getStatusAnalysis().getStatus());
        } finally {
            agent.destroy();
        }
    }

    @Test
    void queryHosts() {
        HostEntity a = fixtures.host(HostStatus.AVAILABLE);
        HostEntity b = fixtures.host(HostStatus.OFFLINE);
        HostEntity c = fixtures.host(HostStatus.AVAILABLE);
        // Host a serves a proxy cluster named after its id, has a PASSED system check and one tag;
        // b is OFFLINE and c is an unused AVAILABLE host.
        ObproxyClusterEntity cluster = new ObproxyClusterEntity();
        cluster.setName("proxy-" + a.getId());
        cluster = obproxyClusterRepository.save(cluster);
        hostServiceManager.reserveHost(a.getId(), HostServiceType.OB_PROXY, cluster.getName(), "1.0", null);
        SystemCheckerStatusEntity check = new SystemCheckerStatusEntity();
        check.setHostId(a.getId());
        check.setStatus("PASSED");
        checkerRepository.save(check);
        long tagId = tag();
        hostService.tagResource(a.getId(), List.of(new ResourceTagRequest(tagId, TagResourceAction.TAG)));
        String ip = a.getInnerIpAddress();
        List<Long> ab = List.of(a.getId(), b.getId());

        assertEquals(tagId, hostService.findHost(a.getId()).getTags().get(0).getId());
        assertEquals(2, hostService.findHosts(ab).size());
        FindHostParams params = new FindHostParams();
        params.setIds(ab);
        params.setStatuses(List.of(HostStatus.OFFLINE));
        // The status filter narrows the two ids down to the offline host b.
        assertEquals(List.of(b.getId()), ids(hostService.findHosts(params), Host::getId));
        // Service tags take the form OB_PROXY:<cluster id>; a tag with no id part is rejected as
        // an illegal argument.
        QueryHostParams query = new QueryHostParams(List.of(HostServiceType.OB_PROXY),
                List.of("OB_PROXY:" + cluster.getId()));
        List<Host> page = hostService.findAll(query, PageRequest.of(0, 1000)).getContent();
        assertEquals(List.of(a.getId()), ids(page, Host::getId));
        assertEquals(cluster.getId(), page.get(0).getHostTags().get(0).getObproxyClusterId());
        assertEquals("PASSED", page.get(0).getCheckSystemInfoStatus());
        assertEquals(tagId, page.get(0).getTags().get(0).getId());
        assertEquals(ErrorCodes.COMMON_ILLEGAL_ARGUMENT, code(() -> hostService.findAll(
                new QueryHostParams(null, List.of("OB_PROXY")), PageRequest.of(0, 10))));

        assertTrue(ids(hostService.findAll(), HostOverview::getId).containsAll(List.of(a.getId(), b.getId())));
        assertEquals(ab, ids(hostService.findAllByHostIds(ab), HostOverview::getId));
        assertEquals(List.of(a.getId()), ids(hostService.findOverviewByServiceTypeAndServiceName(
                HostServiceType.OB_PROXY, cluster.getName()), HostOverview::getId));
        assertEquals(List.of(a.getId()), ids(hostService.findByServiceTypeAndServiceNameNoAuth(
                HostServiceType.OB_PROXY, cluster.getName()), Host::getId));
        // For OB_PROXY, a is excluded because it already serves a proxy and b because it is
        // OFFLINE, while c is offered; with no service types a is offered.
        List<Long> available = ids(hostService.findAvailableHosts(List.of(HostServiceType.OB_PROXY)), Host::getId);
        assertTrue(available.contains(c.getId()) && !available.contains(a.getId()) && !available.contains(b.getId()));
        assertTrue(ids(hostService.findAvailableHosts(null), Host::getId).contains(a.getId()));
        List<Long> offline = ids(hostService.findByStatus(List.of(HostStatus.OFFLINE), Pageable.unpaged())
                .getContent(), Host::getId);
        assertTrue(offline.contains(b.getId()) && !offline.contains(a.getId()));

        assertEquals(a.getId(), hostService.findByInnerIpAddressAndSshPort(ip, a.getSshPort()).getId());
        // The right address with SSH port 1 gives IP_PORT_NOT_FOUND.
        assertEquals(ErrorCodes.COMPUTE_HOST_IP_PORT_NOT_FOUND,
                code(() -> hostService.findByInnerIpAddressAndSshPort(ip, 1)));
        assertEquals(a.getId(), hostService.findByInnerIpAddress(ip).getId());
        assertEquals(ErrorCodes.COMPUTE_HOST_IP_NOT_FOUND, code(() -> hostService.findByInnerIpAddress("10.9.9.9")));
        assertEquals(a.getId(), hostService.findByVpcIdAndInnerIpAddress(1L, ip).getId());
        assertEquals(1, hostService.findListByVpcIdAndInnerIpAddress(1L, ip).size());
        assertEquals(a.getId(), hostService.findByVpcIdAndInnerIpAddressAndSshPort(1L, ip, a.getSshPort()).getId());
        // The VPC lookup with a wrong port reports IP_NOT_FOUND rather than IP_PORT_NOT_FOUND.
        assertEquals(ErrorCodes.COMPUTE_HOST_IP_NOT_FOUND,
                code(() -> hostService.findByVpcIdAndInnerIpAddressAndSshPort(1L, ip, 1)));
        assertEquals(a.getId(), hostService.findByVpcAndIpAddressAndSshPort("system", ip, a.getSshPort())
                .orElseThrow().getId());
        assertEquals(2, hostService.findByInnerIpAddressIn(List.of(ip, b.getInnerIpAddress())).size());
    }

    @Test
    void remoteHostInfo() {
        HostEntity host = fixtures.host(HostStatus.AVAILABLE);
        Process agent = fixtures.startAgent(host);
        try {
            // Epoch seconds, the timestamp unit used for the published metrics.
            long now = System.currentTimeMillis() / 1000;
            // Used and total per device: sda 20 of 100 and sdb 5 of 50, so the sums are 25 and
            // 150, reported as 25GiB/150GiB, and each device's volume is its total.
            for (String[] disk : new String[][] {{"sda", "20", "100"}, {"sdb", "5", "50"}}) {
                Map<String, String> labels = Map.of("app", "HOST", "svr_ip", host.getInnerIpAddress(),
                        "device", disk[0]);
                metricPublishService.publishSecond(new MetricLine("host_disk_used", labels,
                        Double.parseDouble(disk[1]), now));
                metricPublishService.publishSecond(new MetricLine("host_disk_total", labels,
                        Double.parseDouble(disk[2]), now));
            }
            RemoteHostInfo info = hostService.findRemoteHostInfo(host.getId());
            assertNotNull(info.getCurrentTime());
            assertNotNull(info.getTimezone());
            assertNotNull(info.getClockDiffMillis());
            assertTrue(info.getCpuCount() > 0);
            assertTrue(info.getTotalMemory().endsWith("GiB"));
            assertNotNull(info.getHostNicSpeedInfos());
            assertEquals("25GiB/150GiB", info.getDiskUsage());
            assertEquals(Map.of("sda", 100.0, "sdb", 50.0), info.getHostDiskInfos().stream()
                    .collect(Collectors.toMap(RemoteHostInfo.HostDiskInfo::getDeviceName,
                            RemoteHostInfo.HostDiskInfo::getVolume)));
        } finally {
            agent.destroy();
        }
    }

    @Test
    void batchChecksAcrossHosts() throws Exception {
        HostEntity a = fixtures.host(HostStatus.AVAILABLE);
        HostEntity b = fixtures.host(HostStatus.AVAILABLE);
        Process agentA = fixtures.startAgent(a);
        Process agentB = fixtures.startAgent(b);
        try {
            List<Long> ids = List.of(a.getId(), b.getId());
            // The user running the tests is expected to exist on both hosts.
            String user = System.getProperty("user.name");
            assertEquals(Map.of(a.getId(), true, b.getId(), true), hostService.batchCheckCommandOnHosts(ids, "sh"));
            hostService.validateCommandExistsOnHosts(ids, "sh");
            OcpException e = assertThrows(OcpException.class,
                    () -> hostService.validateCommandExistsOnHosts(ids, "no-such-command"));
            assertEquals(ErrorCodes.COMPUTE_HOST_COMMAND_NOT_EXIST, e.getErrorCode());
            // The error lists each failing host as address:port.
            assertTrue(e.getMessage().contains(a.getInnerIpAddress() + ":" + a.getSshPort())
                    && e.getMessage().contains(b.getInnerIpAddress() + ":" + b.getSshPort()));
            assertEquals(Map.of(a.getId(), true, b.getId(), true), hostService.batchCheckUserOnHosts(ids, user));
            hostService.validateUserExistsOnHosts(ids, user);
            e = assertThrows(OcpException.class, () -> hostService.validateUserExistsOnHosts(ids, "no_such_user"));
            assertEquals(ErrorCodes.COMPUTE_HOST_USER_NOT_EXIST, e.getErrorCode());
            assertTrue(e.getMessage().contains(a.getInnerIpAddress() + ":")
                    && e.getMessage().contains(b.getInnerIpAddress() + ":"));

            BatchCheckHostDirectoryRequest dirs = new BatchCheckHostDirectoryRequest();
            // The unknown id -1 is skipped, leaving one result, for host a.
            dirs.setHostIdList(List.of(a.getId(), -1L));
            dirs.setUsername(user);
            dirs.setTestDirectoryList(List.of(new HostDirectory(Files.createTempDirectory("dir").toString()),
                    new HostDirectory("/no/such/dir")));
            dirs.setPermissionList(List.of(HostDirectoryPermission.READ, HostDirectoryPermission.WRITE));
            List<CheckHostDirectoryResult> results = hostService.batchCheckHostDirectoryPermissions(dirs)
                    .getTestResults();
            assertEquals(1, results.size());
            // The temp directory passes both READ and WRITE, while the missing directory gives
            // DIRECTORY_NOT_EXISTS with a message for each permission.
            assertEquals(List.of(HostDirectoryPermissionCheckResult.PASS, HostDirectoryPermissionCheckResult.PASS),
                    results.get(0).getPermissionsResults().get(0).getPermissionResultList().stream()
                            .map(r -> r.getCheckResult()).collect(Collectors.toList()));
            assertTrue(results.get(0).getPermissionsResults().get(1).getPermissionResultList().stream().allMatch(
                    r -> r.getCheckResult() == HostDirectoryPermissionCheckResult.DIRECTORY_NOT_EXISTS
                            && r.getErrorMessage() != null));
            // A relative path is rejected for the whole request.
            dirs.setTestDirectoryList(List.of(new HostDirectory("relative/dir")));
            assertEquals(ErrorCodes.COMPUTE_HOST_PATH_INVALID,
                    code(() -> hostService.batchCheckHostDirectoryPermissions(dirs)));

            BatchCheckHostUserExistsRequest users = new BatchCheckHostUserExistsRequest();
            // Again -1 is skipped, so exactly the two real hosts report the user.
            users.setHostIdList(List.of(a.getId(), b.getId(), -1L));
            users.setUsername(user);
            assertEquals(2, hostService.batchCheckHostUserExists(users).getTestResults().stream()
                    .filter(r -> r.getExists() && user.equals(r.getUser())).count());

            // The agent's manager port on a is in use and the fresh port is not; results follow
            // the order of hosts and of ports in the request.
            int busy = agentRepository.findByHostId(a.getId()).orElseThrow().getMgrPort();
            int free = HostFixtures.freePort();
            BatchCheckPortOccupiedRequest ports = new BatchCheckPortOccupiedRequest();
            ports.setHostIdList(ids);
            ports.setPortList(List.of(busy, free));
            List<CheckHostPortOccupiedResult> occupied = hostService.batchCheckPortOccupied(ports);
            assertEquals(List.of(a.getInnerIpAddress(), b.getInnerIpAddress()),
                    ids(occupied, CheckHostPortOccupiedResult::getHostIpAddress));
            assertTrue(occupied.get(0).getResultList().get(0).isOccupied());
            assertFalse(occupied.get(0).getResultList().get(1).isOccupied());
        } finally {
            agentA.destroy();
            agentB.destroy();
        }
    }

    @Test
    void tagAndUntagHost() {
        long id = fixtures.host(HostStatus.AVAILABLE).getId();
        long t1 = tag();
        long t2 = tag();
        Host host = hostService.tagResource(id, List.of(new ResourceTagRequest(t1, TagResourceAction.TAG),
                new ResourceTagRequest(t2, TagResourceAction.TAG)));
        // Tags come back in the order they were applied, and UNTAG removes only t1.
        assertEquals(List.of(t1, t2), ids(host.getTags(), Tag::getId));
        host = hostService.tagResource(id, List.of(new ResourceTagRequest(t1, TagResourceAction.UNTAG)));
        assertEquals(List.of(t2), ids(host.getTags(), Tag::getId));
    }

    @Test
    void createAndDeleteRules() {
        HostEntity existing = fixtures.host(HostStatus.AVAILABLE);
        // Same address and SSH port as an existing host is refused first; each following step
        // fixes one field and breaks the next.
        BatchCreateHostRequest request = createRequest(existing.getInnerIpAddress());
        request.setSshPort(existing.getSshPort());
        assertEquals(ErrorCodes.COMPUTE_HOST_SAME_IP_PORT_ALREADY_EXISTS,
                code(() -> hostService.batchCreateHost(request)));
        String ip = freshIp();
        request.getHostBasicDataList().get(0).setInnerIpAddress(ip);
        request.setIdcId(-1L);
        assertEquals(ErrorCodes.COMMON_NOT_FOUND, code(() -> hostService.batchCreateHost(request)));
        request.setIdcId(existing.getIdc().getId());
        request.setTypeId(-1L);
        assertEquals(ErrorCodes.COMMON_NOT_FOUND, code(() -> hostService.batchCreateHost(request)));
        request.setTypeId(existing.getHostType().getId());
        request.setVpcId(-1L);
        // An unknown VPC fails with a RuntimeException that need not be an OcpException.
        assertThrows(RuntimeException.class, () -> hostService.batchCreateHost(request));
        request.setVpcId(1L);
        // A monitor port equal to the manager port and a negative CPU quota are illegal arguments.
        request.setMonagentPort(request.getMgragentPort());
        assertEquals(ErrorCodes.COMMON_ILLEGAL_ARGUMENT, code(() -> hostService.batchCreateHost(request)));
        request.setMonagentPort(HostFixtures.freePort());
        request.setMonagentCpuQuota(-1.0);
        assertEquals(ErrorCodes.COMMON_ILLEGAL_ARGUMENT, code(() -> hostService.batchCreateHost(request)));
        // None of the refused requests left a host row for the new address.
        assertTrue(hostRepository.findByInnerIpAddress(ip).isEmpty());

        // An OFFLINE host with the second argument false, and a DELETING host with it true, are
        // both refused as in use.
        assertEquals(ErrorCodes.COMPUTE_HOST_STATUS_IN_USE, code(() -> hostService.deleteHost(
                fixtures.host(HostStatus.OFFLINE).getId(), false, false)));
        assertEquals(ErrorCodes.COMPUTE_HOST_STATUS_IN_USE, code(() -> hostService.deleteHost(
                fixtures.host(HostStatus.DELETING).getId(), true, false)));
        // With its SSH credential access removed the delete fails on the credential lookup, and
        // the host stays AVAILABLE.
        credentialManager.deleteAllCredentialAccessByHostIdIn(AccessTargetType.HOST, List.of(existing.getId()));
        assertEquals(ErrorCodes.COMPUTE_HOST_GET_CREDENTIAL_FAILED, code(() -> hostService.deleteHost(
                existing.getId(), false, false)));
        assertEquals(HostStatus.AVAILABLE, hostRepository.findById(existing.getId()).orElseThrow().getStatus());
    }

    private BatchCreateHostRequest createRequest(String... ips) {
        BatchCreateHostRequest request = new BatchCreateHostRequest();
        // One entry per address; the SSH port, credential and agent ports are set once for all of
        // them.
        request.setHostBasicDataList(Stream.of(ips).map(ip -> {
            BatchCreateHostRequest.HostBasicData data = new BatchCreateHostRequest.HostBasicData();
            data.setInnerIpAddress(ip);
            return data;
        }).collect(Collectors.toList()));
        Stream.of(ips).forEach(TestSshServer::port); // the addresses' SSH servers share one port
        request.setSshPort(TestSshServer.port(ips[0]));
        request.setKind(HostKind.PHYSICAL_MACHINE);
        request.setIdcId(fixtures.idc().getId());
        request.setTypeId(fixtures.hostType().getId());
        request.setVpcId(1L);
        // The credential is registered under the first address only and used for every host in the
        // request.
        request.setCredentialId(fixtures.sshCredential("ssh-" + ips[0], TestSshServer.PASSWORD).getId());
        request.setMgragentPort(HostFixtures.freePort());
        request.setMonagentPort(HostFixtures.freePort());
        return request;
    }

    /**
     * Polls every 250 ms for up to 240 tries, about 60 seconds, and returns the last status, so a
     * task still running at the end comes back as RUNNING.
     */
    private SubtaskState waitTask(long taskId) throws InterruptedException {
        for (int i = 0; i < 240 && taskRepository.findById(taskId).orElseThrow().getStatus() == RUNNING; i++) {
            Thread.sleep(250);
        }
        return taskRepository.findById(taskId).orElseThrow().getStatus();
    }


    /**
     * Checks the host row, agent row, process rows and both HOST and AGENT credentials, so a
     * partial delete fails here.
     */
    private void assertGone(long id) {
        assertTrue(hostRepository.findById(id).isEmpty());
        assertTrue(agentRepository.findByHostId(id).isEmpty());
        assertTrue(processRepository.findAllByHostId(id).isEmpty());
        assertTrue(credentialService.listCredentials(AccessTargetType.HOST, List.of(id)).isEmpty());
        assertTrue(credentialService.listCredentials(AccessTargetType.AGENT, List.of(id)).isEmpty());
    }

    private long tag() {
        TagEntity tag = new TagEntity();
        // A unique key keeps tags from different tests apart.
        tag.setKey("k" + HostFixtures.next());
        tag.setValue("v");
        return tagRepository.save(tag).getId();
    }

    private static BatchDeleteHostRequest deleteRequest(Long... ids) {
        BatchDeleteHostRequest request = new BatchDeleteHostRequest();
        request.setHostIdList(List.of(ids));
        return request;
    }

    /**
     * Maps each item with the given function; also used for fields other than ids, such as process
     * statuses.
     */
    private static <T, R> List<R> ids(List<T> items, Function<T, R> id) {
        return items.stream().map(id).collect(Collectors.toList());
    }

    private static ErrorCodes code(Executable executable) {
        return assertThrows(OcpException.class, executable).getErrorCode();
    }

    private static String freshIp() {
        int n = HostFixtures.next();
        return "127.0." + n / 250 + "." + (n % 250 + 2);
    }

    private static boolean listening(int port) {
        try (Socket ignored = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static Stream<ProcessHandle> agents(String commandPart) {
        // Processes whose command line cannot be read are treated as empty and never match.
        return ProcessHandle.allProcesses().filter(p -> p.info().commandLine().orElse("").contains(commandPart));
    }

    private static boolean agentRunning(String commandPart) {
        return agents(commandPart).findAny().isPresent();
    }

    /**
     * Polls up to 50 times 100 ms, about 5 seconds, and returns whether the matching agent is
     * gone.
     */
    private static boolean waitNoAgent(String commandPart) throws InterruptedException {
        for (int i = 0; i < 50 && agentRunning(commandPart); i++) {
            Thread.sleep(100);
        }
        return !agentRunning(commandPart);
    }

    private static void killAgent(int mgrPort) {
        // Same trailing-space match as in the force-delete test, so only agents on exactly this
        // manager port are stopped.
        agents("--mgr-port " + mgrPort + " ").forEach(ProcessHandle::destroy);
    }
}

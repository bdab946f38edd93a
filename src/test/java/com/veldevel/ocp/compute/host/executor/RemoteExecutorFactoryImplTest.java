/*
 * Integration tests for RemoteExecutorFactoryImpl in a full Spring context. They check the
 * ConnectProperties each factory method builds and run no commands. Hosts come from HostFixtures.
 * agentHost adds agent records, and optionally an agent credential, through
 * AgentInstallationTaskService, and cluster builds log-service rows in one TransactionTemplate
 * transaction. describe flattens a ConnectProperties into a six-item list, so one assertEquals
 * covers address, ports, proxy and authentication. The tests cover the ports and auth of each
 * executor kind, VPC routing through a SOCKS proxy, the log-service host choice, and the argument
 * and agent-record errors.
 */
package com.veldevel.ocp.compute.host.executor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.constant.credential.SshType;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.VpcEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceClusterEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceServerEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceZoneEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.enums.LogServiceServerStatus;
import com.veldevel.ocp.core.model.credential.SshSecret;
import com.veldevel.ocp.executor.internal.connector.ConnectProperties;
import com.veldevel.ocp.service.compute.AgentInstallationTaskService;
import com.veldevel.ocp.support.HostFixtures;
import com.veldevel.ocp.support.TestSshServer;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.transaction.support.TransactionTemplate;

@SpringBootTest
class RemoteExecutorFactoryImplTest {

    /**
     * Password SSH secret with no private key. It is passed where a call needs a valid secret, so
     * only the argument under test is wrong.
     */
    private static final SshSecret SECRET = new SshSecret(TestSshServer.USER, SshType.PASSWORD,
            TestSshServer.PASSWORD, null);

    @Autowired
    private RemoteExecutorFactoryImpl factory;
    @Autowired
    private HostFixtures fixtures;
    @Autowired
    private AgentInstallationTaskService agentService;
    @Autowired
    private TransactionTemplate tx;
    @PersistenceContext
    private EntityManager em;

    @Test
    void buildsEachExecutorWithTheHostsConnectProperties() {
        // AVAILABLE host with agent records and an agent credential; the last test shows the agent
        // executors fail without either of them.
        HostEntity host = agentHost(fixtures.host(HostStatus.AVAILABLE), true);
        long id = host.getId();
        String ip = host.getInnerIpAddress();
        Integer ssh = host.getSshPort();
        // Expected SSH part of describe's auth string: the fixture host's SSH credential has
        // TestSshServer's user and password and no private key, so the key prints as null.
        String sshAuth = TestSshServer.USER + "/" + TestSshServer.PASSWORD + "/null";
        // Expected HTTP part: the agent credential saved by agentHost is sent as BASIC auth with
        // HostFixtures.AGENT_USER.
        String agentAuth = "BASIC/" + HostFixtures.AGENT_USER;
        // The full remote executor has the host's ssh port, http port 40001 and monitor port 40002
        // from the agent records saved in agentHost, no proxy because the host has no VPC, and SSH
        // auth followed by agent auth.
        assertEquals(Arrays.asList(ip, ssh, 40001, 40002, null, sshAuth + agentAuth),
                describe(factory.createRemoteExecutor(id).getConnectProperties()));
        // The agent executor keeps only the http port and the agent auth.
        assertEquals(Arrays.asList(ip, null, 40001, null, null, agentAuth),
                describe(factory.createAgentExecutor(id).getConnectProperties()));
        // Explicit port strings override the saved ones: "7001" and "7002" come back as the
        // integers 7001 and 7002 for http and monitor.
        assertEquals(Arrays.asList(ip, null, 7001, 7002, null, agentAuth),
                describe(factory.createAgentExecutorWithPort(id, "7001", "7002").getConnectProperties()));
        // The monitor executor keeps only monitor port 40002.
        assertEquals(Arrays.asList(ip, null, null, 40002, null, agentAuth),
                describe(factory.createMonitorAgentExecutor(id).getConnectProperties()));
        // With an explicit username and password on a host that has a stored agent credential, the
        // type stays BASIC and the given username u is used.
        assertEquals("BASIC/u", describe(factory.createAgentExecutor(id, "u", "p").getConnectProperties()).get(5));
        // NEW host with agent records but no agent credential.
        long bare = agentHost(fixtures.host(HostStatus.NEW), false).getId();
        // The same call on the host without a credential gives DIGEST, so the auth type depends on
        // whether the host has a stored agent credential.
        assertEquals("DIGEST/u", describe(factory.createAgentExecutor(bare, "u", "p").getConnectProperties()).get(5));
        // The SSH executor has address, ssh port and SSH auth, and no agent ports.
        assertEquals(Arrays.asList(ip, ssh, null, null, null, sshAuth),
                describe(factory.createSshExecutor(id).getConnectProperties()));
        // An explicit PRIVATE_KEY secret replaces the host's credential: username k, password
        // null, private key KEY.
        assertEquals("k/null/KEY", describe(factory.createSshExecutor(id,
                new SshSecret("k", SshType.PRIVATE_KEY, "KEY", null)).getConnectProperties()).get(5));
    }

    @Test
    void vpcHostsGoThroughTheSocksProxyToAVirtualAddress() {
        // Unsaved VPC whose name is made unique with HostFixtures.next(), so its virtual addresses
        // are its own.
        VpcEntity vpc = new VpcEntity();
        vpc.setName("vpc" + HostFixtures.next());
        HostEntity host = fixtures.host(HostStatus.AVAILABLE);
        host.setVpc(vpc);
        // The VPC is persisted in its own transaction first, so the merge links the host to an
        // existing VPC row, and vpc gets the id that the VPC-id overload at the end needs.
        tx.executeWithoutResult(s -> em.persist(vpc));
        // merge returns the managed copy, which agentHost uses; it keeps the same id, so the
        // original host still supplies it.
        agentHost(tx.execute(s -> em.merge(host)), true);
        long id = host.getId();
        String virtual = host.getInnerIpAddress().replace('.', '-') + "." + vpc.getName() + ".vpc";
        // Every executor kind that targets the host by id (remote, agent, monitor, SSH) must route
        // the same way.
        for (ConnectProperties p : List.of(factory.createRemoteExecutor(id).getConnectProperties(),
                factory.createAgentExecutor(id).getConnectProperties(),
                factory.createMonitorAgentExecutor(id).getConnectProperties(),
                factory.createSshExecutor(id).getConnectProperties())) {
            assertEquals(List.of(virtual, "127.0.0.1", 1080), List.of(p.getHostAddress(),
                    p.getProxy().getHostAddress(), p.getProxy().getSocksPort()));
        }
        assertEquals("127-0-0-9." + vpc.getName() + ".vpc", factory.createSshExecutor(vpc.getId(), "127.0.0.9", 22,
                SECRET).getConnectProperties().getHostAddress());
    }

    @Test
    void logServiceExecutorPrefersARunningLeaderThenARunningServer() {
        // Two hosts with agents; both clusters below use them.
        HostEntity a = agentHost(fixtures.host(HostStatus.AVAILABLE), true);
        HostEntity b = agentHost(fixtures.host(HostStatus.AVAILABLE), true);
        // With the leader (isLm true) running, the executor targets host a. With the leader
        // stopped, it falls back to the running non-leader on host b.
        assertEquals(List.of(a.getInnerIpAddress(), b.getInnerIpAddress()), List.of(
                factory.createLogServiceAgentExecutor(cluster(a, b, true)).getConnectProperties().getHostAddress(),
                factory.createLogServiceAgentExecutor(cluster(a, b, false)).getConnectProperties().getHostAddress()));
    }

    @Test
    void badArgumentsAndMissingAgentRecordsFail() {
        // NEW host with no agent records, so the agent calls at the end fail on agent status; its
        // id also serves the argument cases that need a real host.
        long id = fixtures.host(HostStatus.NEW).getId();
        // Each entry maps the argument name the exception must report to a call that gets only
        // that argument wrong. The bad values are a zero host id, a null cluster id, an empty
        // port, username, password or private key, a null secret, an empty address, or ssh port 0.
        Map<String, Executable> cases = Map.of(
                "hostId", () -> factory.createAgentExecutor(0L),
                "clusterId", () -> factory.createLogServiceAgentExecutor(null),
                "mgrAgentPort", () -> factory.createAgentExecutorWithPort(id, "", "1"),
                "username", () -> factory.createAgentExecutor(id, "", "p"),
                "secret", () -> factory.createSshExecutor(id, null),
                "hostAddress", () -> factory.createSshExecutor(1L, "", 22, SECRET),
                "sshPort", () -> factory.createSshExecutor(1L, "127.0.0.9", 0, SECRET),
                "password", () -> factory.createSshExecutorWithPassword(id, "u", ""),
                "privateKey", () -> factory.createSshExecutor(id, new SshSecret("u", SshType.PRIVATE_KEY, "", null)));
        // Map.of iterates in no set order, which does not matter because every case runs on its
        // own.
        cases.forEach((arg, call) -> {
            OcpException e = assertThrows(OcpException.class, call);
            assertEquals(ErrorCodes.COMMON_ILLEGAL_ARGUMENT, e.getErrorCode());
            // The exception's args hold exactly the argument's name.
            assertArrayEquals(new Object[]{arg}, e.getArgs());
        });
        // With no agent records, the agent-status check is what fails.
        assertEquals(ErrorCodes.COMPUTE_HOST_AGENT_STATUS_NOT_VALID,
                assertThrows(OcpException.class, () -> factory.createAgentExecutor(id)).getErrorCode());
        // Once records exist, the missing agent credential becomes the failure, so the status
        // check comes before the credential check.
        agentService.saveHostAgentRecords(id, "1.0.0", false, "/tmp/agent", 40001, 40002, null);
        assertEquals(ErrorCodes.COMPUTE_HOST_AGENT_CREDENTIAL_NOT_FOUND,
                assertThrows(OcpException.class, () -> factory.createAgentExecutor(id)).getErrorCode());
    }

    /**
     * Builds an unsaved log-service server on the host: lm sets isLm, and running chooses RUNNING
     * or STOPPED. cluster persists it.
     */
    private static LogServiceServerEntity server(HostEntity host, boolean lm, boolean running) {
        var server = new LogServiceServerEntity();
        server.setHostId(host.getId());
        server.setIsLm(lm);
        server.setStatus(running ? LogServiceServerStatus.RUNNING : LogServiceServerStatus.STOPPED);
        return server;
    }

    /**
     * Saves agent records with ports 40001 and 40002, which the assertions read as http and
     * monitor ports, and, if asked, an agent credential. Returns the same host so calls can nest.
     */
    private HostEntity agentHost(HostEntity host, boolean credential) {
        agentService.saveHostAgentRecords(host.getId(), "1.0.0", false, "/tmp/agent", 40001, 40002, null);
        if (credential) {
            fixtures.agentCredential(host.getId(), HostFixtures.AGENT_PASSWORD);
        }
        return host;
    }

    /**
     * Flattens ConnectProperties to [address, ssh port, http port, monitor port, proxy, auth] so a
     * whole executor compares in one assertEquals.
     */
    private static List<Object> describe(ConnectProperties p) {
        var ssh = p.getAuthentication().getSshAuth();
        var http = p.getAuthentication().getHttpAuth();
        // Auth is user/password/privateKey for SSH directly followed by type/username for HTTP,
        // each part empty when absent. SSH only gives user/pass/null; agent only gives BASIC/name.
        String auth = (ssh == null ? "" : ssh.getUsername() + "/" + ssh.getPassword() + "/" + ssh.getPrivateKey())
                + (http == null ? "" : http.getType() + "/" + http.getUsername());
        // Arrays.asList keeps null ports and the null proxy, which List.of would reject.
        return Arrays.asList(p.getHostAddress(), p.getSshPort(), p.getHttpPort(), p.getMonitorPort(), p.getProxy(),
                auth);
    }

    /**
     * Persists one zone holding the leader and an always-running second server in a single
     * transaction, and returns the generated cluster id.
     */
    private long cluster(HostEntity leader, HostEntity other, boolean leaderRunning) {
        return tx.execute(s -> {
            var zone = new LogServiceZoneEntity();
            zone.setServers(List.of(server(leader, true, leaderRunning), server(other, false, true)));
            // Servers are persisted before the zone and the zone before the cluster, so each
            // entity refers only to rows already persisted in this transaction.
            zone.getServers().forEach(em::persist);
            em.persist(zone);
            var cluster = new LogServiceClusterEntity();
            cluster.setZones(List.of(zone));
            em.persist(cluster);
            return cluster.getId();
        });
    }

}

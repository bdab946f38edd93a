/*
 * Builds persisted test data: regions, IDCs, host types and hosts with SSH password credentials,
 * and on request a running agent process for a host. A static counter gives every fixture a unique
 * name and every host its own loopback address, so data from different tests does not collide in
 * the shared database. host saves the entity before binding a new credential to its generated id.
 * startAgent expects such a saved host: it registers the AGENT credential and agent records, then
 * waits until the agent's manager port accepts connections.
 */
package com.veldevel.ocp.support;

import com.veldevel.ocp.core.constant.compute.HostKind;
import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.constant.credential.SshType;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostTypeEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.IdcEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.RegionEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostTypeRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.IdcRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.RegionRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.VpcRepository;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.service.compute.AgentInstallationTaskService;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.credential.param.AgentCredentialProperty;
import com.veldevel.ocp.service.credential.param.CreateCredentialParam;
import com.veldevel.ocp.service.credential.param.SshCredentialProperty;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Hosts for the tests: each on its own loopback address with its own SSH server, optionally with the stand-in
 * agent running for it.
 */
@Component
public class HostFixtures {

    public static final String AGENT_USER = "agent-user";
    public static final String AGENT_PASSWORD = "agent-pw";
    /**
     * Static, so the sequence is shared by every instance. It starts at 1, so the first next()
     * returns 2.
     */
    private static final AtomicInteger SEQ = new AtomicInteger(1);

    @Autowired
    private RegionRepository regionRepository;
    @Autowired
    private IdcRepository idcRepository;
    @Autowired
    private HostTypeRepository hostTypeRepository;
    @Autowired
    private HostRepository hostRepository;
    @Autowired
    private VpcRepository vpcRepository;
    @Autowired
    private CredentialService credentialService;
    @Autowired
    private AgentInstallationTaskService agentInstallationTaskService;

    public static int next() {
        return SEQ.incrementAndGet();
    }

    /**
     * The region is saved first because the IDC refers to it; each call creates a new pair.
     */
    public IdcEntity idc() {
        int n = next();
        RegionEntity region = new RegionEntity();
        region.setName("region-" + n);
        IdcEntity idc = new IdcEntity();
        idc.setName("idc-" + n);
        idc.setRegion(regionRepository.save(region));
        return idcRepository.save(idc);
    }

    public HostTypeEntity hostType() {
        HostTypeEntity type = new HostTypeEntity();
        type.setName("type-" + next());
        return hostTypeRepository.save(type);
    }

    /**
     * A host on a fresh loopback address, reachable over SSH with a bound password credential.
     */
    public HostEntity host(HostStatus status) {
        return host(status, idc());
    }

    public HostEntity host(HostStatus status, IdcEntity idc) {
        int n = next();
        String ip = "127.0." + n / 250 + "." + (n % 250 + 2);
        HostEntity host = new HostEntity();
        host.setName("host-" + ip);
        host.setInnerIpAddress(ip);
        // Starts an SSH server on this address, or reuses the one already there; all addresses
        // share one port.
        host.setSshPort(TestSshServer.port(ip));
        host.setKind(HostKind.PHYSICAL_MACHINE);
        host.setOperatingSystem("Debian GNU/Linux 12 x86_64");
        host.setArchitecture("x86_64");
        host.setStatus(status);
        host.setIdc(idc);
        host.setHostType(hostType());
        // A VPC with id 1 must already exist, or orElseThrow fails the fixture.
        host.setVpc(vpcRepository.findById(1L).orElseThrow());
        // Saved before binding, because the credential is bound by the generated host id.
        host = hostRepository.save(host);
        // The credential uses the SSH server's password, so login to the host works; it is named
        // after the unique address.
        credentialService.bindCredentialAndResources(sshCredential("ssh-" + ip, TestSshServer.PASSWORD).getId(),
                Collections.singletonList(host.getId()));
        return host;
    }

    public Credential sshCredential(String name, String password) {
        CreateCredentialParam param = new CreateCredentialParam();
        param.setName(name);
        param.setTargetType(AccessTargetType.HOST);
        param.setSshCredentialProperty(new SshCredentialProperty(TestSshServer.USER, SshType.PASSWORD, password));
        // createOrReplaceCredential: calling again with the same name replaces the credential
        // instead of adding a second one.
        return credentialService.createOrReplaceCredential(param);
    }

    public Credential agentCredential(long hostId, String password) {
        CreateCredentialParam param = new CreateCredentialParam();
        // One name per host id, so a repeated call for the same host replaces its AGENT
        // credential.
        param.setName("agent-" + hostId);
        param.setTargetType(AccessTargetType.AGENT);
        param.setAgentCredentialProperty(AgentCredentialProperty.builder()
                .hostId(hostId).username(AGENT_USER).password(password).build());
        return credentialService.createOrReplaceCredential(param);
    }

    /**
     * Starts the stand-in agent for the host and records it (ports, home, AGENT credential) as installed.
     */
    public Process startAgent(HostEntity host) {
        // Each port is found free and released at once, then handed to the agent script to bind.
        int mgrPort = freePort();
        int monPort = freePort();
        try {
            Path home = Files.createTempDirectory("agent-home");
            // The script path is relative to the working directory. Its output and errors go to
            // agent.log in the new home directory.
            Process process = new ProcessBuilder("python3", "stubs/agent/agent.py", "--home", home.toString(),
                    "--mgr-port", String.valueOf(mgrPort), "--mon-port", String.valueOf(monPort),
                    "--username", AGENT_USER, "--password", AGENT_PASSWORD)
                    .redirectErrorStream(true).redirectOutput(home.resolve("agent.log").toFile()).start();
            // Kills the agent when the JVM exits, even if the test never stops the returned
            // process.
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            agentCredential(host.getId(), AGENT_PASSWORD);
            // Stores the agent's version, home and both ports for the host.
            agentInstallationTaskService.saveHostAgentRecords(host.getId(), "1.0.0-20250101000000", false,
                    home.toString(), mgrPort, monPort, null);
            // Returns only after the manager port accepts connections, so callers can use the
            // agent at once.
            waitForPort(mgrPort);
            return process;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static int freePort() {
        // Port 0 makes the OS choose a free port. The socket closes on return, which frees the
        // port again.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void waitForPort(int port) {
        // Up to 100 connection attempts 100 ms apart, about ten seconds in all.
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag and gives up quietly instead of throwing.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
        throw new IllegalStateException("the stand-in agent did not start on port " + port);
    }

}

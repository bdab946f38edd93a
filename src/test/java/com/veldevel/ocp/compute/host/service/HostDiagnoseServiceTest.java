/*
 * Integration tests that ask HostDiagnoseService.tryConnect to reach a fixture host over both its
 * agent and SSH, then check each half of the HostConnectResult on its own. Fixtures insert the
 * host row, start a local agent process and can register bad credentials, so each test sets up one
 * kind of failure and reads the reason the service reports for it. The last test skips the service
 * and passes wrapped exceptions straight to the agent and SSH diagnosers.
 */
package com.veldevel.ocp.compute.host.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.compute.host.HostDiagnoseService;
import com.veldevel.ocp.compute.host.model.HostAgentConnectDiagnosis;
import com.veldevel.ocp.compute.host.model.HostAgentConnectDiagnosis.PossibleReason;
import com.veldevel.ocp.compute.host.model.HostConnectResult;
import com.veldevel.ocp.compute.host.model.HostSshConnectDiagnosis;
import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;
import com.veldevel.ocp.executor.exception.SshCommandFailedException;
import com.veldevel.ocp.executor.internal.connector.ConnectProperties;
import com.veldevel.ocp.executor.model.response.SshResponse;
import com.veldevel.ocp.support.HostFixtures;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class HostDiagnoseServiceTest {

    @Autowired
    private HostDiagnoseService hostDiagnoseService;
    @Autowired
    private HostFixtures fixtures;
    @Autowired
    private HostRepository hostRepository;

    @Test
    void agentAndSshBothReachable() {
        HostEntity host = fixtures.host(HostStatus.AVAILABLE);
        Process agent = fixtures.startAgent(host);
        try {
            HostConnectResult result = hostDiagnoseService.tryConnect(host.getId());
            assertTrue(result.getAgentConnectResult().isSuccessful());
            assertTrue(result.getSshConnectResult().isSuccessful());
        } finally {
            // Destroyed in finally so that a failing assertion does not leave this agent process
            // running into later tests.
            agent.destroy();
        }
    }

    @Test
    void agentDownIsNoServerAndWrongPasswordIsAuthFailed() throws Exception {
        HostEntity host = fixtures.host(HostStatus.AVAILABLE);
        Process agent = fixtures.startAgent(host);
        // The agent is still running but now holds a wrong password, so it answers and rejects the
        // login, which gives AUTH_FAILED rather than NO_SERVER.
        fixtures.agentCredential(host.getId(), "wrong");
        HostConnectResult result = hostDiagnoseService.tryConnect(host.getId());
        assertEquals(PossibleReason.AUTH_FAILED, result.getAgentConnectResult().getDiagnosis().getPossibleReason());

        agent.destroy();
        // Waiting for the exit matters because destroy only sends a signal, and an agent that is
        // still alive could answer the second tryConnect.
        agent.waitFor();
        result = hostDiagnoseService.tryConnect(host.getId());
        HostAgentConnectDiagnosis down = result.getAgentConnectResult().getDiagnosis();
        assertEquals(PossibleReason.NO_SERVER, down.getPossibleReason());
        // Even when nothing answers, the diagnosis keeps the address and HTTP port that were
        // tried.
        assertEquals(host.getInnerIpAddress(), down.getConnectProperties().getHostAddress());
        assertNotNull(down.getConnectProperties().getHttpPort());
        // SSH is reached on its own path, so stopping the agent leaves it working.
        assertTrue(result.getSshConnectResult().isSuccessful());
    }

    @Test
    void hostWithoutAgentCredentialReportsFailedAgentConnection() {
        HostEntity host = fixtures.host(HostStatus.NEW);
        // No agent is started for this host, and the credential added for its address has a wrong
        // password, so both halves report failure.
        fixtures.sshCredential("ssh-" + host.getInnerIpAddress(), "wrong");
        HostConnectResult result = hostDiagnoseService.tryConnect(host.getId());
        assertFalse(result.getAgentConnectResult().isSuccessful());
        assertFalse(result.getSshConnectResult().isSuccessful());
    }

    @Test
    void sshRefusedIsReportedWithoutACommand() {
        HostEntity host = fixtures.host(HostStatus.AVAILABLE);
        // A free port has no listener, so the SSH connect is refused. The host is saved first
        // because tryConnect loads it by id.
        host.setSshPort(HostFixtures.freePort());
        HostSshConnectDiagnosis diagnosis = hostDiagnoseService.tryConnect(hostRepository.save(host).getId())
                .getSshConnectResult().getDiagnosis();
        // The actual message is passed as the assertion message so a failure shows what the
        // service reported.
        assertTrue(diagnosis.getErrorMessage().contains("Connection refused"), diagnosis.getErrorMessage());
        // The failure happens while connecting, so no command was run and none is recorded.
        assertNull(diagnosis.getCommand());
    }

    @Test
    void diagnosersNameTheLikelyReasonAndTheFailedCommand() {
        // The reason is chosen from the text of the wrapped IOException; a message that matches
        // neither case, such as disk full, gives a null reason.
        assertEquals(PossibleReason.AUTH_FAILED, reason("auth failed for user admin"));
        assertEquals(PossibleReason.NO_NETWORK, reason("connect timed out"));
        assertNull(reason("disk full"));
        ConnectProperties props = ConnectProperties.builder().hostAddress("127.0.0.2").build();
        // The failed command has exit status 127 and stderr x. Wrapping it in a RuntimeException
        // checks that the diagnoser finds it through the cause chain.
        SshCommandFailedException failed = new SshCommandFailedException(props, "nproc", new SshResponse(127, "", "x"));
        HostSshConnectDiagnosis ssh = HostSshDiagnoser.diagnose(new RuntimeException(failed));
        // The three fields are compared as one list so that a single assertion reports all of
        // them.
        assertEquals(List.of("nproc", 127, failed.getMessage()), List.of(ssh.getCommand(), ssh.getExitStatus(),
                ssh.getErrorMessage()));
    }

    /**
     * Wraps the message as an IOException inside a RuntimeException, so the agent diagnoser has to
     * look through the cause to read it.
     */
    private static PossibleReason reason(String message) {
        return HostAgentDiagnoser.diagnose(new RuntimeException(new IOException(message))).getPossibleReason();
    }

}

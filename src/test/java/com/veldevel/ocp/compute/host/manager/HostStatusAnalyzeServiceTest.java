/*
 * Checks how host failures are explained. HostStatusAnalyzeService is expected to produce an
 * OFFLINE analysis once HostCheckManagerImpl has failed to reach the agent. AgentExecuteDiagnoser
 * and SshExecuteDiagnoser are expected to turn failed agent requests and SSH commands into
 * diagnoses with a type, an error code, args and a localized reason naming the host IP. Exceptions
 * that neither diagnoser handles yield an empty Optional. The reason helper renders a diagnosis
 * through I18nService.
 */
package com.veldevel.ocp.compute.host.manager;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.i18n.I18nService;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.core.operation.status.ExceptionDiagnosis;
import com.veldevel.ocp.core.operation.status.model.StatusAnalysis;
import com.veldevel.ocp.executor.exception.HttpConnectFailedException;
import com.veldevel.ocp.executor.exception.HttpRequestFailedException;
import com.veldevel.ocp.executor.exception.SshCommandFailedException;
import com.veldevel.ocp.executor.internal.connector.ConnectProperties;
import com.veldevel.ocp.executor.model.response.AgentError;
import com.veldevel.ocp.executor.model.response.AgentResponse;
import com.veldevel.ocp.executor.model.response.SshResponse;
import com.veldevel.ocp.service.compute.AgentInstallationTaskService;
import com.veldevel.ocp.support.HostFixtures;

import java.net.ConnectException;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class HostStatusAnalyzeServiceTest {

    @Autowired
    private HostStatusAnalyzeService analyzeService;
    @Autowired
    private HostCheckManagerImpl checkManager;
    @Autowired
    private HostService hostService;
    @Autowired
    private HostFixtures fixtures;
    @Autowired
    private AgentInstallationTaskService agentInstallation;
    @Autowired
    private RemoteExecutorFactory executorFactory;
    @Autowired
    private I18nService i18n;

    @Test
    void refusedAgentConnectionExplainsOfflineHost() {
        HostEntity host = fixtures.host(HostStatus.AVAILABLE);
        fixtures.agentCredential(host.getId(), HostFixtures.AGENT_PASSWORD);
        // The port is free, so nothing is listening there and the status check gets a refused
        // connection.
        int port = HostFixtures.freePort();
        agentInstallation.saveHostAgentRecords(host.getId(), "1.0.0-20250101000000", false, "/tmp", port, port, null);
        // Before any status check runs, an AVAILABLE host has no analysis.
        assertTrue(analyzeService.analyzeStatus(hostService.findHost(host.getId())).isEmpty());

        // The check runs against a freshly loaded host, and the host is loaded again afterwards so
        // the analysis sees the updated status.
        checkManager.checkHostStatus(hostService.findHost(host.getId()));
        Host offline = hostService.findHost(host.getId());
        StatusAnalysis analysis = analyzeService.analyzeStatus(offline).orElseThrow();
        assertEquals("OFFLINE", analysis.getStatus());
        assertEquals("HOST_AGENT_CONNECT", analysis.getType());
        assertEquals(ErrorCodes.AGENT_OPERATION_FAILED, analysis.getErrorCode());
        // The expected messages are checked only by prefix, because they go on to include the
        // connection error text.
        assertTrue(analysis.getErrorMessage().startsWith("Agent operation failed: Connect to"));
        assertTrue(analysis.getReason().startsWith("Nothing listens on the agent port of host "
                + host.getInnerIpAddress() + ", the agent is not running: Connect to"));
        assertEquals("Start the agent on the host, or reinstall it.", analysis.getAction());
    }

    @Test
    void agentAndSshExecuteDiagnoses() {
        HostEntity host = fixtures.host(HostStatus.ONLINE);
        // The SSH executor's connect properties carry the host address, which is how each reason
        // below names the host IP.
        ConnectProperties props = executorFactory.createSshExecutor(host.getId()).getConnectProperties();
        String ip = host.getInnerIpAddress();
        AgentResponse<Object> response = new AgentResponse<>(false, null, new AgentError(404, "no such pid"), null);
        // The failure is wrapped in a RuntimeException, so a diagnosis here shows that the
        // diagnoser looks at the cause, not only at the top-level exception.
        ExceptionDiagnosis agent = new AgentExecuteDiagnoser().diagnose(new RuntimeException(
                new HttpRequestFailedException(props, "/api/v1/stopProcess", response))).orElseThrow();
        assertEquals("AGENT_EXECUTE_FAILED", agent.getType());
        // The only arg is the agent error's message, "no such pid". The 404 code does not appear
        // in it.
        assertArrayEquals(new Object[]{"no such pid"}, agent.getArgs());
        assertEquals("Agent operation failed: no such pid",
                i18n.getLocalizedMessage(agent.getErrorCode(), agent.getArgs()));
        assertEquals("The agent on host " + ip + " failed the request /api/v1/stopProcess: no such pid", reason(agent));
        // With no AgentError in the response, the arg is null and the reason prints the literal
        // text null.
        ExceptionDiagnosis noError = new AgentExecuteDiagnoser().diagnose(new HttpRequestFailedException(props,
                "/api/v1/stopProcess", new AgentResponse<>(false, null, null, null))).orElseThrow();
        assertArrayEquals(new Object[]{null}, noError.getArgs());
        assertEquals("The agent on host " + ip + " failed the request /api/v1/stopProcess: null", reason(noError));
        // A connection failure is left to other diagnosers, so this one returns empty.
        assertTrue(new AgentExecuteDiagnoser().diagnose(new RuntimeException(new HttpConnectFailedException(
                props, "/api/v1/getHostTime", new ConnectException("Connection refused")))).isEmpty());

        // The error text is 10005 characters long: five over the 10000-character cap on the arg.
        String err = "e".repeat(10005);
        ExceptionDiagnosis ssh = new SshExecuteDiagnoser().diagnose(
                new SshCommandFailedException(props, "uname -r", new SshResponse(2, "", err))).orElseThrow();
        assertEquals("SSH_EXECUTE_FAILED", ssh.getType());
        assertEquals(ErrorCodes.SSH_EXECUTE_FAILED, ssh.getErrorCode());
        // The error-text arg is cut to 10000 characters, while the reason below still contains all
        // 10005.
        assertEquals(10000, ((String) ssh.getArgs()[0]).length());
        assertEquals("On host " + ip + " the command uname -r exited with status 2: " + err, reason(ssh));

        // A plain exception without an SSH command failure in it gets no diagnosis.
        assertTrue(new SshExecuteDiagnoser().diagnose(new RuntimeException("x")).isEmpty());
    }

    /**
     * Renders the diagnosis reason in the locale I18nService uses, so assertions can compare whole
     * sentences.
     */
    private String reason(ExceptionDiagnosis diagnosis) {
        return i18n.getLocalizedMessage(diagnosis.getDiagnosisMessage().getReasonKey(),
                diagnosis.getDiagnosisMessage().getReasonArgs());
    }

}

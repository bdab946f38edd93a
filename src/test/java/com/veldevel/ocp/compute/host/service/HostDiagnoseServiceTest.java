package com.veldevel.ocp.compute.host.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.compute.host.HostDiagnoseService;
import com.veldevel.ocp.compute.host.model.HostAgentConnectDiagnosis;
import com.veldevel.ocp.compute.host.model.HostConnectResult;
import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.support.HostFixtures;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class HostDiagnoseServiceTest {

    @Autowired
    private HostDiagnoseService hostDiagnoseService;
    @Autowired
    private HostFixtures fixtures;

    @Test
    void agentAndSshBothReachable() {
        HostEntity host = fixtures.host(HostStatus.AVAILABLE);
        Process agent = fixtures.startAgent(host);
        try {
            HostConnectResult result = hostDiagnoseService.tryConnect(host.getId());
            assertTrue(result.getAgentConnectResult().isSuccessful());
            assertTrue(result.getSshConnectResult().isSuccessful());
        } finally {
            agent.destroy();
        }
    }

    @Test
    void agentDownIsNoServerAndWrongPasswordIsAuthFailed() throws Exception {
        HostEntity host = fixtures.host(HostStatus.AVAILABLE);
        Process agent = fixtures.startAgent(host);
        fixtures.agentCredential(host.getId(), "wrong");
        HostConnectResult result = hostDiagnoseService.tryConnect(host.getId());
        assertEquals(HostAgentConnectDiagnosis.PossibleReason.AUTH_FAILED,
                result.getAgentConnectResult().getDiagnosis().getPossibleReason());

        agent.destroy();
        agent.waitFor();
        result = hostDiagnoseService.tryConnect(host.getId());
        assertEquals(HostAgentConnectDiagnosis.PossibleReason.NO_SERVER,
                result.getAgentConnectResult().getDiagnosis().getPossibleReason());
        assertTrue(result.getSshConnectResult().isSuccessful());
    }

    @Test
    void hostWithoutAgentCredentialReportsFailedAgentConnection() {
        HostEntity host = fixtures.host(HostStatus.NEW);
        fixtures.sshCredential("ssh-" + host.getInnerIpAddress(), "wrong");
        HostConnectResult result = hostDiagnoseService.tryConnect(host.getId());
        assertFalse(result.getAgentConnectResult().isSuccessful());
        assertFalse(result.getSshConnectResult().isSuccessful());
    }

}

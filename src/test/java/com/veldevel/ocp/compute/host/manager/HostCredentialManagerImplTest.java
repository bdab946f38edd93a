/*
 * Integration tests for HostCredentialManagerImpl against the metadb. They cover looking up a
 * host's SSH credential, rebinding it, validating it against the host and unbinding it. They also
 * check that agent credentials are kept apart from host credentials. Credentials come from
 * HostFixtures and are read back through CredentialService.
 */
package com.veldevel.ocp.compute.host.manager;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.support.HostFixtures;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class HostCredentialManagerImplTest {

    @Autowired
    private HostCredentialManagerImpl manager;
    @Autowired
    private CredentialService credentialService;
    @Autowired
    private HostFixtures fixtures;

    @Test
    void getsRebindsChecksAndUnbindsTheHostsSshCredential() {
        HostEntity host = fixtures.host(HostStatus.AVAILABLE);
        long id = host.getId();
        // The fixture host already has an SSH credential; lookups by host id and by credential id
        // must agree, and the list must include it.
        Credential ssh = manager.nullSafeGetByHostId(id);
        assertEquals(ssh.getId(), manager.nullSafeGetByCredentialId(ssh.getId()).getId());
        assertTrue(manager.listHostCredentials().stream().anyMatch(c -> c.getId().equals(ssh.getId())));
        // The original credential validates without throwing.
        manager.checkIsHostCredentialLegal(host);

        Credential wrong = fixtures.sshCredential("wrong-" + HostFixtures.next(), "wrong");
        // updateCredential replaces the binding, so the host then has exactly the wrong
        // credential.
        manager.updateCredential(id, wrong);
        assertEquals(List.of(wrong.getId()), credentialService.listCredentials(AccessTargetType.HOST, List.of(id))
                .stream().map(Credential::getId).toList());
        // Validation with the wrong password throws PROFILE_CREDENTIAL_VALIDATE_FAILED, and the
        // message names the host's IP followed by a space.
        UnexpectedException e = assertThrows(UnexpectedException.class, () -> manager.checkIsHostCredentialLegal(host));
        assertEquals(ErrorCodes.PROFILE_CREDENTIAL_VALIDATE_FAILED, e.getErrorCode());
        assertTrue(e.getMessage().contains(host.getInnerIpAddress() + " "));

        // After unbinding, the plain getter returns empty. The nullSafe getters throw, with the
        // host id or the inner IP as their only arg.
        manager.deleteAllCredentialAccessByHostIdIn(AccessTargetType.HOST, List.of(id));
        assertTrue(manager.getCredentialByHostId(id).isEmpty());
        assertArrayEquals(new Object[]{id},
                assertThrows(IllegalArgumentException.class, () -> manager.nullSafeGetByHostId(id)).getArgs());
        assertArrayEquals(new Object[]{host.getInnerIpAddress()},
                assertThrows(IllegalArgumentException.class, () -> manager.nullSafeGetByHostEntity(host)).getArgs());
        // Rebinding the first credential makes the lookups work again.
        manager.updateCredential(id, ssh);
        assertEquals(ssh.getId(), manager.nullSafeGetByHostEntity(host).getId());
    }

    @Test
    void agentCredentialsBelongToTheirHostAndAreNoHostCredentials() {
        long id = fixtures.host(HostStatus.AVAILABLE).getId();
        // Agent credentials get target type AGENT and keep the given username and password.
        Credential agent = manager.createOcpAgentCredential(id, "u", "p");
        assertEquals(List.of(AccessTargetType.AGENT, "u", "p"), List.of(agent.getTargetType(),
                agent.getAgentSecret().getUsername(), agent.getAgentSecret().getPassword()));
        // Looking one up with nullSafeGetByCredentialId fails with IAM_CREDENTIAL_NOT_FOUND, so
        // that lookup serves only host credentials.
        assertEquals(ErrorCodes.IAM_CREDENTIAL_NOT_FOUND, assertThrows(NotFoundException.class,
                () -> manager.nullSafeGetByCredentialId(agent.getId())).getErrorCode());
    }

}

/*
 * Looks up, binds, validates and creates credentials for hosts by delegating every call to the
 * injected CredentialService. All per-host lookups go through getCredentialByHostId, which lists
 * HOST-type credentials for a single host id and keeps the first. The nullSafe variants turn a
 * missing credential into an exception carrying an error code. updateCredential moves a host's
 * binding to a given credential inside one transaction, and checkIsHostCredentialLegal runs an SSH
 * check of the bound credential against the host's own address and port.
 */
package com.veldevel.ocp.compute.host.manager;

import com.veldevel.ocp.compute.host.HostCredentialManager;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.constant.credential.ConnectionResult;
import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.model.credential.ValidationResult;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.credential.param.AgentCredentialProperty;
import com.veldevel.ocp.service.credential.param.BatchSshValidateProperty;
import com.veldevel.ocp.service.credential.param.CreateCredentialParam;
import com.veldevel.ocp.service.credential.param.ValidateCredentialParam;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class HostCredentialManagerImpl implements HostCredentialManager {

    @Autowired
    private CredentialService credentialService;

    /**
     * Throws IllegalArgumentException with COMPUTE_HOST_GET_CREDENTIAL_FAILED and the numeric host
     * id as the message argument when the host has no bound credential.
     */
    public Credential nullSafeGetByHostId(long hostId) {
        return getCredentialByHostId(hostId)
                .orElseThrow(() -> ExceptionUtils.newException(IllegalArgumentException.class,
                        ErrorCodes.COMPUTE_HOST_GET_CREDENTIAL_FAILED, hostId));
    }

    @Override
    public Credential nullSafeGetByHostEntity(HostEntity hostEntity) {
        // Same lookup as the id-based variant, but the error names the host by its inner IP
        // address.
        return getCredentialByHostId(hostEntity.getId())
                .orElseThrow(() -> ExceptionUtils.newException(IllegalArgumentException.class,
                        ErrorCodes.COMPUTE_HOST_GET_CREDENTIAL_FAILED, hostEntity.getInnerIpAddress()));
    }

    /**
     * The service is queried with a one-element id list; a null or empty result gives an empty
     * Optional, and if several credentials come back only the first in the service's order is
     * returned.
     */
    public Optional<Credential> getCredentialByHostId(long hostId) {
        List<Credential> credentials = credentialService.listCredentials(AccessTargetType.HOST,
                Collections.singletonList(hostId));
        if (credentials == null || credentials.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(credentials.get(0));
    }

    public List<Credential> listHostCredentials() {
        return credentialService.listCredentials(AccessTargetType.HOST);
    }

    /**
     * The credential is accepted only if it targets HOST and has an SSH secret; otherwise a
     * NotFoundException with IAM_CREDENTIAL_NOT_FOUND and the requested id is thrown.
     */
    public Credential nullSafeGetByCredentialId(Long credentialId) {
        Credential credential = credentialService.getCredential(credentialId);
        return Optional.of(credential)
                .filter(c -> c.getTargetType() == AccessTargetType.HOST)
                .filter(c -> c.getSshSecret() != null)
                .orElseThrow(() -> ExceptionUtils.newException(NotFoundException.class,
                        ErrorCodes.IAM_CREDENTIAL_NOT_FOUND, credentialId));
    }

    /**
     * rollbackFor Exception makes checked exceptions roll back too, so an unbind is undone if the
     * following bind fails. With no current binding, the credential is bound; with the same id,
     * nothing changes; with a different id, for example host 7 bound to credential 3 and
     * credential 5 passed, 3 is unbound from 7 and then 5 is bound.
     */
    @Transactional(rollbackFor = Exception.class)
    public void updateCredential(long hostId, Credential credential) {
        Optional<Credential> existCredentialOpt = getCredentialByHostId(hostId);
        if (!existCredentialOpt.isPresent()) {
            credentialService.bindCredentialAndResources(credential.getId(), Collections.singletonList(hostId));
            return;
        }
        Credential existCredential = existCredentialOpt.get();
        // Ids are compared with equals, so equal boxed values count as the same credential and
        // cause no rebinding.
        if (!existCredential.getId().equals(credential.getId())) {
            credentialService.unbindCredentialAndResources(existCredential.getId(), Collections.singletonList(hostId));
            credentialService.bindCredentialAndResources(credential.getId(), Collections.singletonList(hostId));
        }
    }

    /**
     * Removes access records of the given target type for all listed hosts; the deleting helper
     * calls it once for HOST and once for AGENT.
     */
    public void deleteAllCredentialAccessByHostIdIn(AccessTargetType accessTarget, List<Long> hostIdList) {
        credentialService.deleteCredentialAccessByResourceIdIn(accessTarget, hostIdList);
    }

    /**
     * Fails first if the host has no bound credential. It then validates that credential over SSH
     * against one address pair built from the host's inner IP, SSH port and VPC id. Each returned
     * detail is checked with ExceptionUtils.unExpected against a SUCCESS connection result, with
     * PROFILE_CREDENTIAL_VALIDATE_FAILED and the IP followed by the detail message.
     */
    public void checkIsHostCredentialLegal(HostEntity hostEntity) {
        Credential credential = nullSafeGetByHostEntity(hostEntity);
        BatchSshValidateProperty.AddressPair address = new BatchSshValidateProperty.AddressPair(
                hostEntity.getInnerIpAddress(), hostEntity.getSshPort(), hostEntity.getVpc().getId());
        BatchSshValidateProperty property = new BatchSshValidateProperty();
        property.setCredentialId(credential.getId());
        property.setAddressPairs(Collections.singletonList(address));
        ValidateCredentialParam request = new ValidateCredentialParam();
        request.setTargetType(AccessTargetType.HOST);
        request.setBatchSshValidateProperty(property);
        ValidationResult result = credentialService.validateCredential(request);
        result.getDetails().forEach(
                validateDetail -> ExceptionUtils.unExpected(
                        validateDetail.getConnectionResult() == ConnectionResult.SUCCESS,
                        ErrorCodes.PROFILE_CREDENTIAL_VALIDATE_FAILED,
                        hostEntity.getInnerIpAddress() + " " + validateDetail.getMessage()));
    }

    public Credential createOcpAgentCredential(Long hostId, String username, String password) {
        CreateCredentialParam request = new CreateCredentialParam();
        // A random UUID gives each created credential a distinct name.
        request.setName(UUID.randomUUID().toString());
        request.setDescription("secret by importing host");
        // The credential targets AGENT, not HOST, and carries the host id, username and password;
        // createOrReplaceCredential returns the stored result.
        request.setTargetType(AccessTargetType.AGENT);
        request.setAgentCredentialProperty(AgentCredentialProperty.builder()
                .hostId(hostId)
                .username(username)
                .password(password)
                .build());
        return credentialService.createOrReplaceCredential(request);
    }

}

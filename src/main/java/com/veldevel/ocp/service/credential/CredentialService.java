/*
 * Stores credentials and the access rows that bind them to resources, and turns credential
 * entities into model objects. An access row links one credential id to one resource id under a
 * target type, and binding, unbinding and listing by resource all work on these rows. The
 * credential row holds name, type, username, passphrase and, for SSH, the key type. AGENT
 * credentials become an agent secret and all others an SSH secret, optionally with the hosts bound
 * to them. Validation opens one SSH connection per address with a stored credential and reports
 * each outcome without throwing.
 */
package com.veldevel.ocp.service.credential;

import com.veldevel.ocp.common.auth.ssh.SshAuthentication;
import com.veldevel.ocp.common.ssh.SshChannel;
import com.veldevel.ocp.common.ssh.SshUtils;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.constant.credential.ConnectionResult;
import com.veldevel.ocp.core.constant.credential.SshType;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;
import com.veldevel.ocp.core.metadb.repo.credential.CredentialAccessEntity;
import com.veldevel.ocp.core.metadb.repo.credential.CredentialAccessRepository;
import com.veldevel.ocp.core.metadb.repo.credential.CredentialEntity;
import com.veldevel.ocp.core.metadb.repo.credential.CredentialRepository;
import com.veldevel.ocp.core.model.credential.AgentSecret;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.model.credential.SshSecret;
import com.veldevel.ocp.core.model.credential.ValidationResult;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.service.credential.param.AgentCredentialProperty;
import com.veldevel.ocp.service.credential.param.BatchSshValidateProperty;
import com.veldevel.ocp.service.credential.param.CreateCredentialParam;
import com.veldevel.ocp.service.credential.param.SshCredentialProperty;
import com.veldevel.ocp.service.credential.param.ValidateCredentialParam;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Credentials and their bindings to hosts, stored in the metadb.
 */
@Slf4j
@Service
public class CredentialService {

    /**
     * Connect timeout per address, in milliseconds (10 s); addresses are tried one after another.
     */
    private static final int SSH_CONNECT_TIMEOUT_MILLIS = 10000;

    @Autowired
    private CredentialRepository credentialRepository;

    @Autowired
    private CredentialAccessRepository credentialAccessRepository;

    @Autowired
    private HostRepository hostRepository;

    /**
     * The credentials of this type bound to any of the resources; their SSH secrets carry no hosts.
     */
    public List<Credential> listCredentials(AccessTargetType targetType, List<Long> resourceIds) {
        // Bindings to several of the resources collapse to one credential id, so each matching
        // credential is listed once.
        List<Long> credentialIds = credentialAccessRepository.findByTargetTypeAndResourceIdIn(targetType, resourceIds)
                .stream().map(CredentialAccessEntity::getCredentialId).distinct().collect(Collectors.toList());
        // Ids with no credential row are left out by findAllById.
        return credentialRepository.findAllById(credentialIds).stream()
                .map(c -> toModel(c, false)).collect(Collectors.toList());
    }

    /**
     * Every credential of this type; SSH secrets carry their bound hosts.
     */
    public List<Credential> listCredentials(AccessTargetType targetType) {
        // Loading hosts costs two repository queries for each non-AGENT credential.
        return credentialRepository.findByTargetType(targetType).stream()
                .map(c -> toModel(c, true)).collect(Collectors.toList());
    }

    public Credential getCredential(Long credentialId) {
        // Throws NotFoundException for an unknown id; SSH secrets returned here carry no hosts.
        return toModel(nullSafeGet(credentialId), false);
    }

    @Transactional
    public void bindCredentialAndResources(Long credentialId, List<Long> resourceIds) {
        // Each new row takes its target type from the credential itself; an unknown credential
        // throws before any row is saved.
        AccessTargetType targetType = nullSafeGet(credentialId).getTargetType();
        resourceIds.forEach(resourceId -> credentialAccessRepository.save(
                new CredentialAccessEntity(null, credentialId, targetType, resourceId)));
    }

    @Transactional
    public void unbindCredentialAndResources(Long credentialId, List<Long> resourceIds) {
        // Removes this credential's rows for these resources, whatever their target type.
        credentialAccessRepository.deleteByCredentialIdAndResourceIdIn(credentialId, resourceIds);
    }

    @Transactional
    public void deleteCredentialAccessByResourceIdIn(AccessTargetType targetType, List<Long> resourceIds) {
        // Removes the bindings of every credential of this type to these resources.
        credentialAccessRepository.deleteByTargetTypeAndResourceIdIn(targetType, resourceIds);
    }

    /**
     * Logs in over SSH with the credential to each address, one detail per address.
     */
    public ValidationResult validateCredential(ValidateCredentialParam param) {
        BatchSshValidateProperty property = param.getBatchSshValidateProperty();
        // An unknown credential id throws NotFoundException before any connection is tried.
        SshSecret secret = getCredential(property.getCredentialId()).getSshSecret();
        // Gives one detail per address pair, in input order; a failed login does not stop the
        // remaining addresses.
        return new ValidationResult(property.getAddressPairs().stream()
                .map(address -> validate(secret, address)).collect(Collectors.toList()));
    }

    /**
     * An AGENT credential replaces the one bound to its host (or is created and bound); a HOST
     * credential replaces the one of the same name (or is created).
     */
    @Transactional
    public Credential createOrReplaceCredential(CreateCredentialParam param) {
        CredentialEntity entity;
        Long agentHostId = null;
        // An AGENT credential is found through the access row that binds one to the host, not by
        // name.
        if (param.getTargetType() == AccessTargetType.AGENT) {
            AgentCredentialProperty agent = param.getAgentCredentialProperty();
            agentHostId = agent.getHostId();
            // The first binding found is reused, and a binding to a deleted credential makes
            // nullSafeGet throw; with no binding, a new entity is started.
            entity = credentialAccessRepository.findByTargetTypeAndResourceIdIn(AccessTargetType.AGENT,
                            Collections.singletonList(agentHostId)).stream().findFirst()
                    .map(access -> nullSafeGet(access.getCredentialId())).orElseGet(CredentialEntity::new);
            entity.setUsername(agent.getUsername());
            // The agent password goes into the passphrase column, and the SSH type is not set.
            entity.setPassphrase(agent.getPassword());
        } else {
            SshCredentialProperty ssh = param.getSshCredentialProperty();
            // Any non-AGENT type is matched on target type and name, so saving the same name again
            // overwrites username, key type and passphrase.
            entity = credentialRepository.findFirstByTargetTypeAndName(param.getTargetType(), param.getName())
                    .orElseGet(CredentialEntity::new);
            entity.setSshType(ssh.getType());
            entity.setUsername(ssh.getUsername());
            entity.setPassphrase(ssh.getPassphrase());
        }
        // Whether the entity is new must be read before save, because save returns the stored
        // entity with its id.
        boolean created = entity.getId() == null;
        // Name, description and type are overwritten on reused entities too, so an AGENT
        // credential found by host takes the new name.
        entity.setName(param.getName());
        entity.setDescription(param.getDescription());
        entity.setTargetType(param.getTargetType());
        entity = credentialRepository.save(entity);
        // Only a newly created AGENT credential is bound to its host; a replaced one keeps its
        // existing binding.
        if (created && agentHostId != null) {
            bindCredentialAndResources(entity.getId(), Collections.singletonList(agentHostId));
        }
        return toModel(entity, false);
    }

    private ValidationResult.ValidationDetail validate(SshSecret secret, BatchSshValidateProperty.AddressPair address) {
        // the passphrase is the password, or the private key for key types
        SshAuthentication auth = secret.getType() == SshType.PASSWORD
                ? SshAuthentication.userPass(secret.getUsername(), secret.getPassphrase())
                : SshAuthentication.privateKey(secret.getUsername(), secret.getPassphrase());
        // try-with-resources closes the channel after a successful connect as well as on failure;
        // only the connect is tested and no command is run.
        try (SshChannel channel = SshUtils.createChannel(address.getIp(), address.getSshPort(), auth)) {
            channel.connect(SSH_CONNECT_TIMEOUT_MILLIS);
            return new ValidationResult.ValidationDetail(address.getIp(), address.getSshPort(),
                    ConnectionResult.SUCCESS, ConnectionResult.SUCCESS.name());
        } catch (Exception e) {
            // Any exception, from creating the channel or from connecting, becomes a FAILED detail
            // with the exception message, logged at info level.
            log.info("SSH login to {}:{} failed: {}", address.getIp(), address.getSshPort(), e.getMessage());
            return new ValidationResult.ValidationDetail(address.getIp(), address.getSshPort(),
                    ConnectionResult.FAILED, e.getMessage());
        }
    }

    /**
     * Throws NotFoundException with the credential error code for an unknown id.
     */
    private CredentialEntity nullSafeGet(Long credentialId) {
        return credentialRepository.findById(credentialId)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.IAM_CREDENTIAL_NOT_FOUND, credentialId));
    }

    private Credential toModel(CredentialEntity entity, boolean withHosts) {
        Credential credential = new Credential();
        credential.setId(entity.getId());
        credential.setName(entity.getName());
        credential.setDescription(entity.getDescription());
        credential.setTargetType(entity.getTargetType());
        // AGENT credentials return early with only an agent secret, so no hosts are loaded even
        // when withHosts is true.
        if (entity.getTargetType() == AccessTargetType.AGENT) {
            // no auth type is stored: the agent uses basic auth
            credential.setAgentSecret(new AgentSecret(entity.getUsername(), entity.getPassphrase(), null));
            return credential;
        }
        // Without withHosts, the SSH secret's host list stays null rather than empty.
        List<Host> hosts = null;
        if (withHosts) {
            // Hosts come from every access row of the credential, whatever the row's target type;
            // ids with no host row are left out.
            List<Long> hostIds = credentialAccessRepository.findByCredentialId(entity.getId()).stream()
                    .map(CredentialAccessEntity::getResourceId).collect(Collectors.toList());
            hosts = hostRepository.findAllById(hostIds).stream().map(Host::from).collect(Collectors.toList());
        }
        credential.setSshSecret(new SshSecret(entity.getUsername(), entity.getSshType(), entity.getPassphrase(), hosts));
        return credential;
    }

}

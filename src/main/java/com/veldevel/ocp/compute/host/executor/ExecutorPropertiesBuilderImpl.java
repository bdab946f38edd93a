/*
 * Builds ConnectProperties that tell an executor how to reach a managed host: its address, SSH and
 * agent ports, SSH and HTTP credentials, extra HTTP headers, and, when the VPC passes the VPC-mode
 * check, a SOCKS5 proxy plus a virtual address derived from the VPC name and host IP. Each builder
 * fetches the host, credentials, VPC and properties through Beans lookups instead of holding
 * fields, so every call sees current data. SSH builders that take a host id first build the
 * connection part with sshExecutorConnectorProperties and then set authentication on the built
 * object. The address-based SSH builders assemble everything in one builder chain.
 */
package com.veldevel.ocp.compute.host.executor;

import static com.veldevel.ocp.core.util.ExceptionUtils.require;

import com.veldevel.ocp.common.auth.http.HttpAuthType;
import com.veldevel.ocp.common.auth.http.HttpAuthentication;
import com.veldevel.ocp.common.auth.ssh.SshAuthentication;
import com.veldevel.ocp.common.host.HostUtils;
import com.veldevel.ocp.common.trace.TraceUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.compute.host.ExecutorPropertiesBuilder;
import com.veldevel.ocp.compute.host.HostCredentialManager;
import com.veldevel.ocp.compute.host.HostServiceManager;
import com.veldevel.ocp.compute.vpc.model.Vpc;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.constant.credential.SshType;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.model.credential.AgentSecret;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.model.credential.SshSecret;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.executor.internal.auth.Authentication;
import com.veldevel.ocp.executor.internal.connector.ConnectProperties;
import com.veldevel.ocp.executor.internal.connector.Socks5Proxy;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.task.util.Beans;
import com.veldevel.ocp.service.task.util.HostAgentHelper;
import com.veldevel.ocp.service.util.VirtualAddressUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ExecutorPropertiesBuilderImpl implements ExecutorPropertiesBuilder {

    /**
     * Header carrying this server's local IP from HostUtils.getLocalIp, added to the headers of
     * every builder that calls defaultHeaders.
     */
    private static final String OCP_SERVER_IP_HEADER = "X-OCP-Server-IP";
    /**
     * Header carrying the trace id that TraceUtils returns at build time.
     */
    private static final String TRACE_ID_HEADER = "X-OCP-Trace-ID";

    /**
     * Combines SSH and agent access in one object: SSH credential from the host's stored
     * credential, HTTP credential from the first agent credential, and both manager and monitor
     * agent ports. Throws if the agent credential or either agent port is missing; a non-numeric
     * port string fails in Integer.valueOf.
     */
    @Override
    public ConnectProperties buildRemoteExecutorProperties(Long hostId) {
        HostCredentialManager hostCredentialManager = Beans.hostCredentialManager();
        HostEntity host = nullSafeGetHost(hostId);
        Credential hostCredential = hostCredentialManager.nullSafeGetByHostEntity(host);
        Credential agentCredential = getAgentCredential(hostId);
        ConnectProperties.ConnectPropertiesBuilder builder = ConnectProperties.builder();
        // Both ports come from the running agent info, and a blank value for either aborts the
        // build before authentication is attached.
        builder.httpPort(getAgentRuntimePort(hostId, HostAgentHelper::getMgrAgentRuntimePort));
        builder.monitorPort(getAgentRuntimePort(hostId, HostAgentHelper::getMonAgentRuntimePort));
        builder.sshPort(host.getSshPort());
        SshAuthentication sshAuthentication = createSshAuthentication(hostCredential);
        HttpAuthentication httpAuthentication = createHttpAuthentication(agentCredential);
        builder.authentication(Authentication.builder()
                .sshAuth(sshAuthentication)
                .httpAuth(httpAuthentication)
                .build());
        builder.extHttpHeaders(defaultHeaders());
        // VPC mode decides two things together: traffic goes through the SOCKS5 proxy and the
        // address becomes the virtual address built from the VPC name and inner IP. In plain mode
        // the proxy is set to null and the inner IP is used directly.
        boolean icMode = useVpcMode(host.getVpc().getId());
        builder.proxy(icMode ? createSocks5Proxy() : null);
        String ip = host.getInnerIpAddress();
        builder.hostAddress(icMode
                ? VirtualAddressUtils.getVirtualAddress(host.getVpc().getName(), ip)
                : ip);
        return builder.build();
    }

    /**
     * Agent-only properties: sets the manager agent HTTP port but no monitor or SSH port. It
     * authenticates with the stored agent credential, so it fails when the host has none.
     */
    @Override
    public ConnectProperties buildAgentExecutorProperties(Long hostId) {
        HostEntity host = nullSafeGetHost(hostId);
        ConnectProperties.ConnectPropertiesBuilder builder = ConnectProperties.builder();
        builder.extHttpHeaders(defaultHeaders());
        builder.httpPort(getAgentRuntimePort(hostId, HostAgentHelper::getMgrAgentRuntimePort));
        boolean vpcMode = useVpcMode(host.getVpc().getId());
        builder.proxy(vpcMode ? createSocks5Proxy() : null);
        String ip = host.getInnerIpAddress();
        builder.hostAddress(vpcMode
                ? VirtualAddressUtils.getVirtualAddress(host.getVpc().getName(), ip)
                : ip);
        Credential agentCredential = getAgentCredential(hostId);
        HttpAuthentication httpAuthentication = createHttpAuthentication(agentCredential);
        builder.authentication(Authentication.builder().httpAuth(httpAuthentication).build());
        return builder.build();
    }

    /**
     * Same as the single-argument agent builder, but both ports come from the caller, so no
     * runtime-port lookup happens and blank stored ports do not matter here. The ports are passed
     * through without checks.
     */
    @Override
    public ConnectProperties buildAgentExecutorProperties(Long hostId, Integer mgrAgentPort, Integer monAgentPort) {
        HostEntity host = nullSafeGetHost(hostId);
        ConnectProperties.ConnectPropertiesBuilder builder = ConnectProperties.builder();
        builder.extHttpHeaders(defaultHeaders());
        builder.httpPort(mgrAgentPort);
        builder.monitorPort(monAgentPort);
        boolean vpcMode = useVpcMode(host.getVpc().getId());
        builder.proxy(vpcMode ? createSocks5Proxy() : null);
        String ip = host.getInnerIpAddress();
        builder.hostAddress(vpcMode
                ? VirtualAddressUtils.getVirtualAddress(host.getVpc().getName(), ip)
                : ip);
        Credential agentCredential = getAgentCredential(hostId);
        HttpAuthentication httpAuthentication = createHttpAuthentication(agentCredential);
        builder.authentication(Authentication.builder().httpAuth(httpAuthentication).build());
        return builder.build();
    }

    /**
     * Uses the caller's agent username and password. Only the HTTP auth type comes from stored
     * data, via createHttpAuthentication(hostId, ...), which picks digest when no agent credential
     * exists.
     */
    @Override
    public ConnectProperties buildAgentExecutorProperties(Long hostId, String username, String password) {
        HostEntity host = nullSafeGetHost(hostId);
        ConnectProperties.ConnectPropertiesBuilder builder = ConnectProperties.builder();
        builder.extHttpHeaders(defaultHeaders());
        builder.httpPort(getAgentRuntimePort(hostId, HostAgentHelper::getMgrAgentRuntimePort));
        boolean vpcMode = useVpcMode(host.getVpc().getId());
        builder.proxy(vpcMode ? createSocks5Proxy() : null);
        String ip = host.getInnerIpAddress();
        builder.hostAddress(vpcMode
                ? VirtualAddressUtils.getVirtualAddress(host.getVpc().getName(), ip)
                : ip);
        HttpAuthentication httpAuthentication = createHttpAuthentication(hostId, username, password);
        builder.authentication(Authentication.builder()
                .httpAuth(httpAuthentication)
                .build());
        return builder.build();
    }

    /**
     * Monitor-only properties: sets the monitor agent port, not the HTTP port, and authenticates
     * with the stored agent credential.
     */
    @Override
    public ConnectProperties buildMonitorExecutorProperties(Long hostId) {
        HostEntity host = nullSafeGetHost(hostId);
        ConnectProperties.ConnectPropertiesBuilder builder = ConnectProperties.builder();
        builder.extHttpHeaders(defaultHeaders());
        builder.monitorPort(getAgentRuntimePort(hostId, HostAgentHelper::getMonAgentRuntimePort));
        boolean vpcMode = useVpcMode(host.getVpc().getId());
        builder.proxy(vpcMode ? createSocks5Proxy() : null);
        String ip = host.getInnerIpAddress();
        builder.hostAddress(vpcMode
                ? VirtualAddressUtils.getVirtualAddress(host.getVpc().getName(), ip)
                : ip);
        Credential agentCredential = getAgentCredential(hostId);
        HttpAuthentication httpAuthentication = createHttpAuthentication(agentCredential);
        builder.authentication(Authentication.builder().httpAuth(httpAuthentication).build());
        return builder.build();
    }

    /**
     * The host entity is not loaded here; the given VPC name and IP are used instead. The hostId
     * is still used to look up the monitor port and the stored auth type. agentSecret must be
     * non-null, since its fields are read directly.
     */
    public ConnectProperties buildMonitorExecutorProperties(Long hostId,
            String vpcName, String ip, AgentSecret agentSecret) {
        ConnectProperties.ConnectPropertiesBuilder builder = ConnectProperties.builder();
        builder.extHttpHeaders(defaultHeaders());
        builder.monitorPort(getAgentRuntimePort(hostId, HostAgentHelper::getMonAgentRuntimePort));
        // VPC mode is checked by name. In plain mode the proxy is left at the builder's default
        // instead of being set to null.
        if (useVpcMode(vpcName)) {
            builder.proxy(createSocks5Proxy());
            builder.hostAddress(VirtualAddressUtils.getVirtualAddress(vpcName, ip));
        } else {
            builder.hostAddress(ip);
        }
        String password = agentSecret.getPassword();
        HttpAuthentication httpAuthentication = createHttpAuthentication(hostId, agentSecret.getUsername(), password);
        builder.authentication(Authentication.builder().httpAuth(httpAuthentication).build());
        return builder.build();
    }

    /**
     * Connection fields come from sshExecutorConnectorProperties. The host is then fetched again
     * to resolve its stored SSH credential, and authentication is set on the already built object.
     */
    @Override
    public ConnectProperties buildSshExecutorProperties(Long hostId) {
        ConnectProperties connectProperties = sshExecutorConnectorProperties(hostId);
        HostCredentialManager hostCredentialManager = Beans.hostCredentialManager();
        HostEntity host = nullSafeGetHost(hostId);
        Credential credential = hostCredentialManager.nullSafeGetByHostEntity(host);
        SshAuthentication sshAuthentication = createSshAuthentication(credential);
        connectProperties.setAuthentication(Authentication.builder().sshAuth(sshAuthentication).build());
        return connectProperties;
    }

    /**
     * Dispatches on the secret's SSH type. hostId is unboxed for the positive check, so a null id
     * throws NullPointerException rather than the illegal-argument error.
     */
    public ConnectProperties buildSshExecutorProperties(Long hostId, SshSecret secret) {
        require(secret != null, ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "secret");
        require(hostId > 0, ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "hostId");
        String username = secret.getUsername();
        String passphrase = secret.getPassphrase();
        switch (secret.getType()) {
            case PASSWORD:
                return buildSshExecutorProperties(hostId, username, passphrase);
            // For key types, the secret's passphrase field is passed as the private-key argument
            // and the key passphrase is null. The key material is therefore read from the
            // passphrase field.
            case PRIVATE_KEY:
            case LOCAL_PRIVATE_KEY:
                return buildSshExecutorProperties(hostId, username, passphrase, null);
            // Any other SshType value is rejected as an illegal sshType argument.
            default:
                throw new com.veldevel.ocp.core.exception.IllegalArgumentException(ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                        "sshType");
        }
    }

    /**
     * Address-based variant needing no host entity. It checks for a secret, a non-empty address
     * and a positive port, then dispatches like the host-id variant, including passing the
     * passphrase field as the private key for key types. sshPort is unboxed by the check, so null
     * throws NullPointerException.
     */
    public ConnectProperties buildSshExecutorProperties(Long vpcId, String hostAddress, Integer sshPort,
            SshSecret secret) {
        require(secret != null, ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "secret");
        require(StringUtils.isNotEmpty(hostAddress), ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "hostAddress");
        require(sshPort > 0, ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "sshPort");
        String username = secret.getUsername();
        String passphrase = secret.getPassphrase();
        switch (secret.getType()) {
            case PASSWORD:
                return buildSshExecutorProperties(vpcId, hostAddress, sshPort, username, passphrase);
            case PRIVATE_KEY:
            case LOCAL_PRIVATE_KEY:
                return buildSshExecutorProperties(vpcId, hostAddress, sshPort, username, passphrase, null);
            default:
                throw new com.veldevel.ocp.core.exception.IllegalArgumentException(ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                        "sshType");
        }
    }

    /**
     * Rejects an empty username or password before any host lookup. A PASSWORD secret with an
     * empty passphrase therefore fails here with COMMON_ILLEGAL_ARGUMENT.
     */
    @Override
    public ConnectProperties buildSshExecutorProperties(Long hostId, String username, String password) {
        require(StringUtils.isNotEmpty(username), ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "username");
        require(StringUtils.isNotEmpty(password), ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "password");
        ConnectProperties connectProperties = sshExecutorConnectorProperties(hostId);
        connectProperties.setAuthentication(Authentication.builder()
                .sshAuth(SshAuthentication.userPass(username, password)).build());
        return connectProperties;
    }

    /**
     * No emptiness checks here, unlike the password variant; username, key and passphrase go to
     * SshAuthentication.privateKey as given.
     */
    @Override
    public ConnectProperties buildSshExecutorProperties(Long hostId, String username,
            String privateKey, String passphrase) {
        ConnectProperties connectProperties = sshExecutorConnectorProperties(hostId);
        connectProperties.setAuthentication(
                Authentication.builder()
                        .sshAuth(SshAuthentication.privateKey(username, privateKey, passphrase))
                        .build());
        return connectProperties;
    }

    /**
     * Builds from a VPC id and a raw address. vpcId is unboxed by useVpcMode(long), so it must be
     * non-null. In VPC mode the VPC is fetched by id to get its name for the virtual address.
     */
    @Override
    public ConnectProperties buildSshExecutorProperties(Long vpcId, String hostAddress, Integer sshPort,
            String username, String password) {
        ConnectProperties.ConnectPropertiesBuilder builder = ConnectProperties.builder();
        boolean vpcMode = useVpcMode(vpcId);
        builder.hostAddress(vpcMode ? buildVpcModeAddress(vpcId, hostAddress) : hostAddress);
        builder.sshPort(sshPort);
        builder.authentication(
                Authentication.builder()
                        .sshAuth(SshAuthentication.userPass(username, password))
                        .build());
        builder.proxy(vpcMode ? createSocks5Proxy() : null);
        return builder.build();
    }

    /**
     * Same assembly as the password variant above, with key-based SSH authentication in place of
     * user and password.
     */
    @Override
    public ConnectProperties buildSshExecutorProperties(Long vpcId, String hostAddress, Integer sshPort,
            String username, String privateKey, String passphrase) {
        ConnectProperties.ConnectPropertiesBuilder builder = ConnectProperties.builder();
        boolean vpcMode = useVpcMode(vpcId);
        builder.hostAddress(vpcMode ? buildVpcModeAddress(vpcId, hostAddress) : hostAddress);
        builder.sshPort(sshPort);
        builder.authentication(Authentication.builder()
                .sshAuth(SshAuthentication.privateKey(username, privateKey, passphrase))
                .build());
        builder.proxy(vpcMode ? createSocks5Proxy() : null);
        return builder.build();
    }

    /**
     * Shared base of the host-id SSH builders: proxy, SSH port and address come from the host
     * entity, but no authentication is set. Callers must call setAuthentication on the result,
     * because it is already built.
     */
    private ConnectProperties sshExecutorConnectorProperties(Long hostId) {
        ConnectProperties.ConnectPropertiesBuilder builder = ConnectProperties.builder();
        HostEntity host = nullSafeGetHost(hostId);
        boolean icMode = useVpcMode(host.getVpc().getId());
        builder.proxy(icMode ? createSocks5Proxy() : null);
        builder.sshPort(host.getSshPort());
        String ip = host.getInnerIpAddress();
        builder.hostAddress(icMode
                ? VirtualAddressUtils.getVirtualAddress(host.getVpc().getName(), ip)
                : ip);
        return builder.build();
    }

    /**
     * Takes the first AGENT credential listed for the host; when several exist, the service's list
     * order decides which one is used. Throws COMPUTE_HOST_AGENT_CREDENTIAL_NOT_FOUND with the
     * host id when none exists.
     */
    private Credential getAgentCredential(Long hostId) {
        CredentialService credentialService = Beans.credentialService();
        Optional<Credential> optional = credentialService
                .listCredentials(AccessTargetType.AGENT, Collections.singletonList(hostId))
                .stream()
                .findFirst();
        require(optional.isPresent(),
                ErrorCodes.COMPUTE_HOST_AGENT_CREDENTIAL_NOT_FOUND, hostId);
        return optional.get();
    }

    /**
     * Picks digest or basic for caller-supplied credentials from what is stored for the host. No
     * agent credential gives digest; a credential without an agent secret or auth type gives
     * basic; otherwise the stored type is used. Example: a stored type equal to DIGEST's string
     * gives HttpAuthentication.digest(username, password), and any other string gives basic.
     */
    private HttpAuthentication createHttpAuthentication(Long hostId, String username, String password) {
        CredentialService credentialService = Beans.credentialService();
        Optional<Credential> optional = credentialService
                .listCredentials(AccessTargetType.AGENT, Collections.singletonList(hostId))
                .stream()
                .findFirst();
        String authType;
        if (!optional.isPresent()) {
            // no agent credential stored: fall back to digest auth
            authType = HttpAuthType.DIGEST.toString();
        } else {
            authType = Optional.ofNullable(optional.get().getAgentSecret())
                    .map(AgentSecret::getAuthType).orElse(HttpAuthType.BASIC.toString());
        }
        HttpAuthentication httpAuthentication;
        if (authType.equals(HttpAuthType.DIGEST.toString())) {
            httpAuthentication = HttpAuthentication.digest(username, password);
        } else {
            httpAuthentication = HttpAuthentication.basic(username, password);
        }
        return httpAuthentication;
    }

    /**
     * Builds a new map on each call, so each ConnectProperties gets its own headers, with the
     * trace id current at build time. Capacity 2 matches the two entries.
     */
    private static Map<String, Object> defaultHeaders() {
        Map<String, Object> headers = new HashMap<>(2);
        headers.put(OCP_SERVER_IP_HEADER, HostUtils.getLocalIp());
        headers.put(TRACE_ID_HEADER, TraceUtils.getTraceId());
        return headers;
    }

    /**
     * Reads the proxy host and SOCKS port from PropertyManager on each call, so a changed property
     * applies to the next build.
     */
    private Socks5Proxy createSocks5Proxy() {
        PropertyManager propertyManager = Beans.propertyManager();
        return Socks5Proxy
                .builder()
                .hostAddress(propertyManager.getIcHostAddress())
                .socksPort(propertyManager.getIcSocksPort())
                .build();
    }

    /**
     * Fetches the host entity through HostServiceManager.nullSafeGet; callers then dereference its
     * VPC with no further null checks.
     */
    private HostEntity nullSafeGetHost(Long hostId) {
        HostServiceManager hostServiceManager = Beans.hostServiceManager();
        return hostServiceManager.nullSafeGet(hostId);
    }

    /**
     * Maps a stored SSH secret to SshAuthentication. PASSWORD uses the passphrase field as the
     * password; every other type uses the two-argument privateKey form, with the passphrase field
     * as its second argument.
     */
    private static SshAuthentication createSshAuthentication(Credential credential) {
        SshSecret sshSecret = credential.getSshSecret();
        String username = sshSecret.getUsername();
        String passphrase = sshSecret.getPassphrase();
        SshType type = sshSecret.getType();
        if (type == SshType.PASSWORD) {
            return SshAuthentication.userPass(username, passphrase);
        }
        return SshAuthentication.privateKey(username, passphrase);
    }

    /**
     * Defaults to basic when the agent secret or its auth type is absent; only an exact match with
     * DIGEST's string gives digest.
     */
    private static HttpAuthentication createHttpAuthentication(Credential credential) {
        AgentSecret secret = credential.getAgentSecret();
        String authType = Optional.ofNullable(secret)
                .map(AgentSecret::getAuthType).orElse(HttpAuthType.BASIC.toString());
        if (authType.equals(HttpAuthType.DIGEST.toString())) {
            return HttpAuthentication.digest(secret.getUsername(), secret.getPassword());
        }
        return HttpAuthentication.basic(secret.getUsername(), secret.getPassword());
    }

    /**
     * Resolves the VPC name by id, since virtual addresses are built from the name rather than the
     * id.
     */
    private String buildVpcModeAddress(Long vpcId, String hostAddress) {
        Vpc vpc = Beans.vpcService().findVpcById(vpcId);
        return VirtualAddressUtils.getVirtualAddress(vpc.getName(), hostAddress);
    }

    /**
     * Two overloads of the same VPC-mode check, one by id and one by name. The id form takes a
     * primitive, so Long arguments are unboxed at the call site.
     */
    private boolean useVpcMode(long vpcId) {
        return Beans.vpcService().checkLegalVpcMode(Long.valueOf(vpcId));
    }

    private boolean useVpcMode(String vpcName) {
        return Beans.vpcService().checkLegalVpcMode(vpcName);
    }

    /**
     * Reads a port string through the given HostAgentHelper getter. Example: "8089" gives 8089. A
     * value blank per StringUtils.isBlank logs a warning and throws
     * COMPUTE_HOST_AGENT_STATUS_NOT_VALID, and a non-numeric string throws NumberFormatException
     * from Integer.valueOf.
     */
    private Integer getAgentRuntimePort(Long hostId, Function<Long, String> getPortFunction) {
        String runtimePort = getPortFunction.apply(hostId);
        if (StringUtils.isBlank(runtimePort)) {
            log.warn("The port number of agent on host {} is incorrect.", hostId);
            throw new UnexpectedException(ErrorCodes.COMPUTE_HOST_AGENT_STATUS_NOT_VALID, hostId);
        }
        return Integer.valueOf(runtimePort);
    }

}

/*
 * Creates remote, agent, monitor and SSH executors for a host after validating arguments, and
 * leaves every connection setting to the injected ExecutorPropertiesBuilder. The overloads that
 * take an SshSecret switch on its type and hand off to the password or private-key variants, which
 * then check the credentials. createLogServiceAgentExecutor first maps a log-service cluster to
 * one of its servers through trySelectLogServiceServer and listLogServiceServers. It then builds
 * an ordinary agent executor on that server's host. Each call returns a new executor, and the
 * class keeps no state beyond its two injected collaborators.
 */
package com.veldevel.ocp.compute.host.executor;

import static com.veldevel.ocp.core.i18n.ErrorCodes.COMMON_ILLEGAL_ARGUMENT;

import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.compute.host.ExecutorPropertiesBuilder;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceClusterEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceServerEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.enums.LogServiceServerStatus;
import com.veldevel.ocp.core.model.credential.SshSecret;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.executor.MonitorExecutor;
import com.veldevel.ocp.executor.executor.RemoteExecutor;
import com.veldevel.ocp.executor.executor.SshExecutor;
import com.veldevel.ocp.logservice.LogServiceDaoManager;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;

@Slf4j
public class RemoteExecutorFactoryImpl implements RemoteExecutorFactory {
    @Autowired
    private ExecutorPropertiesBuilder propertiesBuilder;

    @Autowired
    private LogServiceDaoManager logServiceDaoManager;

    @Override
    public RemoteExecutor createRemoteExecutor(Long hostId) {
        // The check unboxes hostId, so a null ID fails with NullPointerException instead of the
        // argument error; every hostId check below behaves the same way.
        ExceptionUtils.require(hostId > 0, COMMON_ILLEGAL_ARGUMENT, "hostId");
        return new RemoteExecutor(propertiesBuilder.buildRemoteExecutorProperties(hostId));
    }

    @Override
    public AgentExecutor createAgentExecutor(Long hostId) {
        ExceptionUtils.require(hostId > 0, COMMON_ILLEGAL_ARGUMENT, "hostId");
        return new AgentExecutor(propertiesBuilder.buildAgentExecutorProperties(hostId));
    }

    public AgentExecutor createLogServiceAgentExecutor(Long clusterId) {
        ExceptionUtils.require(clusterId != null && clusterId > 0, COMMON_ILLEGAL_ARGUMENT, "clusterId");
        // Server selection throws when the cluster has no servers, and the chosen server's host ID
        // then goes through createAgentExecutor's positivity check.
        return createAgentExecutor(trySelectLogServiceServer(clusterId).getHostId());
    }

    public AgentExecutor createAgentExecutorWithPort(Long hostId, String mgrAgentPort, String monAgentPort) {
        ExceptionUtils.require(hostId > 0, COMMON_ILLEGAL_ARGUMENT, "hostId");
        ExceptionUtils.require(StringUtils.isNumeric(mgrAgentPort), COMMON_ILLEGAL_ARGUMENT, "mgrAgentPort");
        ExceptionUtils.require(StringUtils.isNumeric(monAgentPort), COMMON_ILLEGAL_ARGUMENT, "monAgentPort");

        // If the numeric check lets through a digit string beyond the int range, such as
        // 99999999999, Integer.valueOf still throws NumberFormatException.
        return new AgentExecutor(propertiesBuilder.buildAgentExecutorProperties(hostId, Integer.valueOf(mgrAgentPort),
            Integer.valueOf(monAgentPort)));
    }

    public AgentExecutor createAgentExecutor(Long hostId, String username, String password) {
        ExceptionUtils.require(hostId > 0, COMMON_ILLEGAL_ARGUMENT, "hostId");
        ExceptionUtils.require(StringUtils.isNotEmpty(username), COMMON_ILLEGAL_ARGUMENT, "username");

        // Only the username is checked; the password is forwarded as given, including when it is
        // empty or null.
        return new AgentExecutor(propertiesBuilder.buildAgentExecutorProperties(hostId, username, password));
    }

    public MonitorExecutor createMonitorAgentExecutor(Long hostId) {
        ExceptionUtils.require(hostId > 0, COMMON_ILLEGAL_ARGUMENT, "hostId");
        return new MonitorExecutor(propertiesBuilder.buildMonitorExecutorProperties(hostId));
    }

    @Override
    public SshExecutor createSshExecutor(Long hostId) {
        ExceptionUtils.require(hostId > 0, COMMON_ILLEGAL_ARGUMENT, "hostId");
        return new SshExecutor(propertiesBuilder.buildSshExecutorProperties(hostId));
    }

    public SshExecutor createSshExecutor(Long hostId, SshSecret secret) {
        // The secret is checked first, so a null secret is reported before any of its fields are
        // read.
        ExceptionUtils.require(secret != null, COMMON_ILLEGAL_ARGUMENT, "secret");
        ExceptionUtils.require(hostId > 0, COMMON_ILLEGAL_ARGUMENT, "hostId");

        String username = secret.getUsername();
        String passphrase = secret.getPassphrase();
        switch (secret.getType()) {
            case PASSWORD:
                return createSshExecutorWithPassword(hostId, username, passphrase);
            case PRIVATE_KEY:
            case LOCAL_PRIVATE_KEY:
                // For both key types the secret's passphrase field is passed as the private key
                // text, and the key's own passphrase is null.
                return createSshExecutorWithPrivateKey(hostId, username, passphrase, null);
            default:
                // A null secret type never reaches this branch, because switching on a null enum
                // throws NullPointerException.
                throw new IllegalArgumentException(COMMON_ILLEGAL_ARGUMENT, "sshType");
        }
    }

    /**
     * vpcId is not validated and is forwarded as given; the check on sshPort unboxes it, so a null
     * port fails with NullPointerException.
     */
    @Override
    public SshExecutor createSshExecutor(Long vpcId, String hostAddress, Integer sshPort, SshSecret secret) {
        ExceptionUtils.require(secret != null, COMMON_ILLEGAL_ARGUMENT, "secret");
        ExceptionUtils.require(StringUtils.isNotEmpty(hostAddress), COMMON_ILLEGAL_ARGUMENT, "hostAddress");
        ExceptionUtils.require(sshPort > 0, COMMON_ILLEGAL_ARGUMENT, "sshPort");

        String username = secret.getUsername();
        String passphrase = secret.getPassphrase();
        switch (secret.getType()) {
            case PASSWORD:
                return createSshExecutorWithPassword(vpcId, hostAddress, sshPort, username, passphrase);
            case PRIVATE_KEY:
            case LOCAL_PRIVATE_KEY:
                return createSshExecutorWithPrivateKey(vpcId, hostAddress, sshPort, username, passphrase, null);
            default:
                throw new IllegalArgumentException(COMMON_ILLEGAL_ARGUMENT, "sshType");
        }
    }

    /**
     * hostId is not checked here; the createSshExecutor overload that delegates here has already
     * validated it, but direct callers get no check.
     */
    public SshExecutor createSshExecutorWithPassword(Long hostId, String username, String password) {
        ExceptionUtils.require(StringUtils.isNotEmpty(username), COMMON_ILLEGAL_ARGUMENT, "username");
        ExceptionUtils.require(StringUtils.isNotEmpty(password), COMMON_ILLEGAL_ARGUMENT, "password");
        return new SshExecutor(propertiesBuilder.buildSshExecutorProperties(hostId, username, password));
    }

    public SshExecutor createSshExecutorWithPrivateKey(Long hostId, String username, String privateKey,
        String passphrase) {
        ExceptionUtils.require(StringUtils.isNotEmpty(username), COMMON_ILLEGAL_ARGUMENT, "username");
        ExceptionUtils.require(StringUtils.isNotEmpty(privateKey), COMMON_ILLEGAL_ARGUMENT, "privateKey");
        return new SshExecutor(propertiesBuilder.buildSshExecutorProperties(hostId, username, privateKey, passphrase));
    }

    public SshExecutor createSshExecutorWithPassword(Long vpcId, String hostAddress, Integer sshPort, String username,
        String password) {
        ExceptionUtils.require(StringUtils.isNotEmpty(username), COMMON_ILLEGAL_ARGUMENT, "username");
        ExceptionUtils.require(StringUtils.isNotEmpty(password), COMMON_ILLEGAL_ARGUMENT, "password");
        return new SshExecutor(
            propertiesBuilder.buildSshExecutorProperties(vpcId, hostAddress, sshPort, username, password));
    }

    public SshExecutor createSshExecutorWithPrivateKey(Long vpcId, String hostAddress, Integer sshPort, String username,
        String privateKey, String passphrase) {
        ExceptionUtils.require(StringUtils.isNotEmpty(username), COMMON_ILLEGAL_ARGUMENT, "username");
        ExceptionUtils.require(StringUtils.isNotEmpty(privateKey), COMMON_ILLEGAL_ARGUMENT, "privateKey");
        return new SshExecutor(propertiesBuilder.buildSshExecutorProperties(vpcId, hostAddress, sshPort, username,
            privateKey, passphrase));
    }

    /**
     * Picks a server in three tiers: the first server whose getIsLm is TRUE if it is RUNNING,
     * otherwise a random RUNNING server, otherwise a random server of any status. For example,
     * with A (getIsLm TRUE, stopped) and B and C (both RUNNING), A is skipped and B or C is
     * returned with equal chance. Only the first flagged server is ever considered, so a second
     * running flagged server gets no priority.
     */
    private LogServiceServerEntity trySelectLogServiceServer(Long clusterId) {
        LogServiceClusterEntity cluster = logServiceDaoManager.nullSafeGet(clusterId);
        List<LogServiceServerEntity> logServiceServers = listLogServiceServers(cluster);
        List<LogServiceServerEntity> lmServers = logServiceServers.stream()
            .filter(elem -> Boolean.TRUE.equals(elem.getIsLm())).toList();
        if (!lmServers.isEmpty() && LogServiceServerStatus.RUNNING.equals(lmServers.get(0).getStatus())) {
            return lmServers.get(0);
        }
        List<LogServiceServerEntity> availableLogServiceServers = logServiceServers.stream()
            .filter(elem -> LogServiceServerStatus.RUNNING.equals(elem.getStatus()))
            .toList();
        if (CollectionUtils.isNotEmpty(availableLogServiceServers)) {
            // nextInt(size) yields an index from 0 to size-1, and the non-empty check above keeps
            // the bound positive.
            return availableLogServiceServers.get(ThreadLocalRandom.current()
                .nextInt(availableLogServiceServers.size()));
        }
        // This check guards the fallback pick below, since nextInt(0) would throw
        // IllegalArgumentException for a cluster with no servers.
        ExceptionUtils.notFound(!logServiceServers.isEmpty(), "LogServiceServer", "clusterId=" + clusterId);
        return logServiceServers.get(ThreadLocalRandom.current().nextInt(logServiceServers.size()));
    }

    /**
     * Flattens the servers of all zones and skips a null zone list, null zones, null server lists
     * and null servers, so callers can filter without null checks; the list from Stream.toList is
     * unmodifiable.
     */
    private List<LogServiceServerEntity> listLogServiceServers(LogServiceClusterEntity cluster) {
        if (cluster.getZones() == null) {
            return Collections.emptyList();
        }
        return cluster.getZones().stream()
            .filter(Objects::nonNull)
            .flatMap(zone -> zone.getServers() == null ? Stream.empty() : zone.getServers().stream())
            .filter(Objects::nonNull)
            .toList();
    }

}

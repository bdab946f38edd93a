/*
 * Probes a host over its agent and over SSH at the same time and merges the two outcomes into one
 * HostConnectResult. Each probe runs on the hostOpsExecutor pool, wrapped by authDecorator. Each
 * probe catches any exception and returns a failed result carrying a diagnosis from
 * HostAgentDiagnoser or HostSshDiagnoser.
 */
package com.veldevel.ocp.compute.host.service;

import com.veldevel.ocp.compute.host.HostDiagnoseService;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.compute.host.model.HostConnectResult;
import com.veldevel.ocp.core.thread.decorator.AuthDecorator;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.executor.SshExecutor;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class HostDiagnoseServiceImpl implements HostDiagnoseService {

    @Autowired
    private RemoteExecutorFactory remoteExecutorFactory;
    @Autowired
    @Qualifier("hostOpsExecutor")
    private ThreadPoolTaskExecutor hostOpsExecutor;

    private final AuthDecorator authDecorator = new AuthDecorator();

    @Override
    public HostConnectResult tryConnect(Long hostId) {
        // Both futures are started before any wait, so the total wait is roughly that of the
        // slower probe rather than the sum of both.
        CompletableFuture<HostConnectResult.AgentConnectResult> agentFuture =
                CompletableFuture.supplyAsync(authed(() -> tryConnectAgent(hostId)), hostOpsExecutor);
        CompletableFuture<HostConnectResult.SshConnectResult> sshFuture =
                CompletableFuture.supplyAsync(authed(() -> tryConnectSsh(hostId)), hostOpsExecutor);
        // Once allOf has completed, the two joins below return at once with each probe's result.
        CompletableFuture.allOf(agentFuture, sshFuture).join();
        HostConnectResult.AgentConnectResult agentConnectResult = agentFuture.join();
        HostConnectResult.SshConnectResult sshConnectResult = sshFuture.join();
        return HostConnectResult.of(hostId, agentConnectResult, sshConnectResult);
    }

    /**
     * Every task handed to the pool goes through this wrapper, so both probes are decorated the
     * same way.
     */
    private <V> Supplier<V> authed(Supplier<V> supplier) {
        return authDecorator.decorate(supplier);
    }

    private HostConnectResult.AgentConnectResult tryConnectAgent(Long hostId) {
        try {
            AgentExecutor executor = remoteExecutorFactory.createAgentExecutor(hostId);
            // Reading the host time serves only as a reachability check and its value is
            // discarded. Any exception, whether from creating the executor or from this call,
            // becomes a failed result.
            executor.getHostTime();
            return HostConnectResult.AgentConnectResult.successful();
        } catch (Exception e) {
            return HostConnectResult.AgentConnectResult.failed(HostAgentDiagnoser.diagnose(e));
        }
    }

    private HostConnectResult.SshConnectResult tryConnectSsh(Long hostId) {
        try {
            SshExecutor executor = remoteExecutorFactory.createSshExecutor(hostId);
            // Likewise the host info is fetched only to prove that the SSH connection works, and
            // the returned value is ignored.
            executor.getHostInfo(10000);
            return HostConnectResult.SshConnectResult.successful();
        } catch (Exception e) {
            return HostConnectResult.SshConnectResult.failed(HostSshDiagnoser.diagnose(e));
        }
    }

}

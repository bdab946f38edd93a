package com.veldevel.ocp.service.task.business.host;

import com.veldevel.ocp.common.auth.http.HttpAuthType;
import com.veldevel.ocp.common.lang.pattern.Retry;
import com.veldevel.ocp.common.version.Version;
import com.veldevel.ocp.compute.host.ExecutorPropertiesBuilder;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.model.credential.AgentSecret;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Task;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.service.compute.AgentInstallationTaskService;
import com.veldevel.ocp.service.compute.HostDaoManager;
import com.veldevel.ocp.service.task.util.Beans;
import com.veldevel.ocp.storage.softwarepackage.SoftwarePackageService;
import com.veldevel.ocp.storage.softwarepackage.model.SoftwarePackageMeta;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

/**
 * Copies the agent package matching the host's architecture into the agent home over SSH, starts
 * the agent there on the host's address with the context's ports and the host's agent credential,
 * and waits until it answers. The home is the configured one suffixed with the host's address and
 * manager port, beside it rather than inside it; it and the package's id are put into the context.
 * Rollback stops that agent and removes its home.
 */
@Slf4j
public class InstallOcpAgentTask extends Task {

    private static final int WAIT_SECONDS = 30;

    @Override
    public void run(Context context) {
        long hostId = HostTaskSupport.hostId(context);
        HostEntity host = BeanUtils.getBean(HostDaoManager.class).findHostEntity(hostId);
        SoftwarePackageMeta pkg = BeanUtils.getBean(AgentInstallationTaskService.class)
                .findMatchingOcpAgentRpm(host.getArchitecture(), false);
        String mgrPort = context.get(ContextKey.OCP_MANAGER_AGENT_HTTP_PORT);
        String monPort = context.get(ContextKey.OCP_MONITOR_AGENT_HTTP_PORT);
        // one home per agent: agents of several hosts on one machine do not clash, and none lies inside the
        // configured home that an imported host records (deleting that host removes it)
        String home = Paths.get(Beans.propertyManager().getOcpAgentHomePath()) + "_" + host.getInnerIpAddress()
                + "_" + mgrPort;
        context.put(ContextKey.OCP_AGENT_HOME_PATH, home);
        HostTaskSupport.ssh(hostId, String.format("mkdir -p '%1$s' && cat > '%1$s/agent.py'", home), read(pkg, hostId));

        AgentSecret secret = Beans.credentialService()
                .listCredentials(AccessTargetType.AGENT, Collections.singletonList(hostId)).get(0).getAgentSecret();
        // the monagent quotas, when given, go into the agent's environment
        String quotas = String.format("MONAGENT_CPU_QUOTA='%s' MONAGENT_MEMORY_QUOTA='%s' ",
                Objects.toString(context.get(ContextKey.MONAGENT_CPU_QUOTA), ""),
                Objects.toString(context.get(ContextKey.MONAGENT_MEMORY_QUOTA), ""));
        // the pid file is written at once, so a rollback right after the start finds the agent
        HostTaskSupport.ssh(hostId, String.format("cd '%1$s' && { %2$snohup python3 '%1$s/agent.py' --home '%1$s'"
                        + " --mgr-port %3$s --mon-port %4$s --username '%5$s' --password '%6$s' --auth-type %7$s"
                        + " --version %8$s --address %9$s > '%1$s/agent.log' 2>&1 & echo $! > '%1$s/agent.pid'; }",
                home, quotas, mgrPort, monPort, secret.getUsername(), secret.getPassword(),
                Objects.toString(secret.getAuthType(), HttpAuthType.BASIC.name()),
                new Version(pkg.getVersion(), Long.parseLong(pkg.getBuildNumber())).getFullVersion(),
                host.getInnerIpAddress()));
        context.put(ContextKey.SOFTWARE_PACKAGE_ID, pkg.getId().toString());

        AgentExecutor agent = new AgentExecutor(BeanUtils.getBean(ExecutorPropertiesBuilder.class)
                .buildAgentExecutorProperties(hostId, Integer.valueOf(mgrPort), Integer.valueOf(monPort)));
        boolean answered = Retry.executeUntilWithLimit(() -> {
            try {
                return agent.getHostTime() != null;
            } catch (RuntimeException e) {
                log.debug("Agent on host {} not answering yet: {}", hostId, e.getMessage());
                return false;
            }
        }, ok -> ok, 1, WAIT_SECONDS);
        ExceptionUtils.unExpected(answered, "The agent on host " + hostId + " did not answer within "
                + WAIT_SECONDS + "s, see " + home + "/agent.log");
    }

    @Override
    public void rollback(Context context) {
        String home = context.get(ContextKey.OCP_AGENT_HOME_PATH);
        if (home != null) {
            HostTaskSupport.stopAndRemove(HostTaskSupport.hostId(context), home);
        }
    }

    private static byte[] read(SoftwarePackageMeta pkg, long hostId) {
        String url = BeanUtils.getBean(SoftwarePackageService.class).getPackageDownloadUrl(hostId, pkg);
        try (InputStream in = URI.create(url).toURL().openStream()) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read package " + pkg.getFileName() + " at " + url, e);
        }
    }

}

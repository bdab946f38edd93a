/*
 * Reads context values that earlier steps must have filled: the package id and home path from
 * InstallOcpAgentTask and both agent ports. It passes them, with the package's full version, to
 * the installation service.
 */
package com.veldevel.ocp.service.task.business.host;

import com.veldevel.ocp.common.version.Version;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Task;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.service.compute.AgentInstallationTaskService;
import com.veldevel.ocp.storage.softwarepackage.SoftwarePackageService;
import com.veldevel.ocp.storage.softwarepackage.model.SoftwarePackageMeta;

/**
 * Records the installed agent: version of its package, home, ports and processes.
 */
public class UpdateInstallAgentInfoTask extends Task {

    @Override
    public void run(Context context) {
        // If SOFTWARE_PACKAGE_ID is absent, Long.valueOf(null) throws NumberFormatException before
        // any record is written.
        SoftwarePackageMeta pkg = BeanUtils.getBean(SoftwarePackageService.class)
                .getPackageById(Long.valueOf(context.get(ContextKey.SOFTWARE_PACKAGE_ID)));
        // The version is built exactly as the --version argument InstallOcpAgentTask passes when
        // starting the agent, so the record names the version that was started.
        BeanUtils.getBean(AgentInstallationTaskService.class).saveHostAgentRecords(HostTaskSupport.hostId(context),
                new Version(pkg.getVersion(), Long.parseLong(pkg.getBuildNumber())).getFullVersion(), false,
                context.get(ContextKey.OCP_AGENT_HOME_PATH),
                Integer.valueOf(context.get(ContextKey.OCP_MANAGER_AGENT_HTTP_PORT)),
                Integer.valueOf(context.get(ContextKey.OCP_MONITOR_AGENT_HTTP_PORT)), pkg.getId());
    }

}

/*
 * Takes the legacy agent home from the installation service and hands it to the shared SSH helper.
 * That helper kills each pid-file process under the directory, then deletes it.
 */
package com.veldevel.ocp.service.task.business.host;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Task;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.service.compute.AgentInstallationTaskService;

/**
 * Stops and removes an older agent install left on the host.
 */
public class UninstallLegacyOcpAgentTask extends Task {

    @Override
    public void run(Context context) {
        // A missing directory makes the remote command do nothing, so this step also passes on
        // hosts without a legacy install.
        HostTaskSupport.stopAndRemove(HostTaskSupport.hostId(context),
                BeanUtils.getBean(AgentInstallationTaskService.class).getLegacyOcpAgentHomePath());
    }

}

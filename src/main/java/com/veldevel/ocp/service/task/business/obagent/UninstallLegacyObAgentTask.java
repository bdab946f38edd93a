/*
 * Works like UninstallLegacyOcpAgentTask but with the legacy monitoring-agent home. The shared
 * helper kills processes named in pid files under it and removes the directory, and does nothing
 * when the directory is absent.
 */
package com.veldevel.ocp.service.task.business.obagent;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Task;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.service.compute.AgentInstallationTaskService;
import com.veldevel.ocp.service.task.business.host.HostTaskSupport;

/**
 * Stops and removes an older monitoring agent install left on the host.
 */
public class UninstallLegacyObAgentTask extends Task {

    @Override
    public void run(Context context) {
        HostTaskSupport.stopAndRemove(HostTaskSupport.hostId(context),
                BeanUtils.getBean(AgentInstallationTaskService.class).getLegacyObAgentHomePath());
    }

}

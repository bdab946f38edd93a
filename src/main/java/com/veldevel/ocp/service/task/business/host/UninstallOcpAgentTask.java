package com.veldevel.ocp.service.task.business.host;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Task;
import com.veldevel.ocp.service.task.util.Beans;

import org.apache.commons.lang3.StringUtils;

/**
 * Stops the host's agent and removes its home (the recorded one, else the configured one).
 */
public class UninstallOcpAgentTask extends Task {

    @Override
    public void run(Context context) {
        long hostId = HostTaskSupport.hostId(context);
        String home = StringUtils.defaultIfBlank(Beans.hostAgentService().getHostAgentByHostId(hostId).getHomePath(),
                Beans.propertyManager().getOcpAgentHomePath());
        HostTaskSupport.stopAndRemove(hostId, home);
    }

}

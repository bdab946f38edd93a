package com.veldevel.ocp.service.task.business.host;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Task;
import com.veldevel.ocp.service.task.util.Beans;

/**
 * Removes the records of the uninstalled agent and its processes.
 */
public class UpdateUninstallAgentInfoTask extends Task {

    @Override
    public void run(Context context) {
        Beans.hostAgentService().deleteHostAgentAndProcesses(HostTaskSupport.hostId(context));
    }

}

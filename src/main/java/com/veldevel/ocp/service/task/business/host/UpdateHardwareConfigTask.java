/*
 * Asks the host's agent, through an agent executor, for host info and passes the result directly
 * to the host manager. It therefore needs an agent that already answers on the host.
 */
package com.veldevel.ocp.service.task.business.host;

import com.veldevel.ocp.compute.host.HostManager;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Task;
import com.veldevel.ocp.core.util.BeanUtils;

/**
 * Records the host's hardware config as its agent reports it.
 */
public class UpdateHardwareConfigTask extends Task {

    @Override
    public void run(Context context) {
        long hostId = HostTaskSupport.hostId(context);
        BeanUtils.getBean(HostManager.class).updateHardwareConfig(hostId,
                BeanUtils.getBean(RemoteExecutorFactory.class).createAgentExecutor(hostId).getRemoteHostInfo());
    }

}

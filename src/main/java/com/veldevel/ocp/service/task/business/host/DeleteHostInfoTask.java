package com.veldevel.ocp.service.task.business.host;

import com.veldevel.ocp.compute.host.service.HostServiceImpl;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Task;
import com.veldevel.ocp.core.util.BeanUtils;

/**
 * Removes the host row and what hangs on it: credential bindings, agent record, organization link,
 * config parameters.
 */
public class DeleteHostInfoTask extends Task {

    @Override
    public void run(Context context) {
        BeanUtils.getBean(HostServiceImpl.class)
                .deleteHostMasterDataAndCredentialAccesses(HostTaskSupport.hostId(context));
    }

}

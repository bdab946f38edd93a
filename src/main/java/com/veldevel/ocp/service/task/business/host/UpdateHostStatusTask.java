/*
 * Moves the host to AVAILABLE only through a compare-and-update against NEW, then checks the
 * affected-row count.
 */
package com.veldevel.ocp.service.task.business.host;

import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Task;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.service.compute.HostDaoManager;

/**
 * Makes the prepared host AVAILABLE; fails when it is no longer NEW.
 */
public class UpdateHostStatusTask extends Task {

    @Override
    public void run(Context context) {
        long hostId = HostTaskSupport.hostId(context);
        // The new status is the second argument and the expected one the third.
        int updated = BeanUtils.getBean(HostDaoManager.class)
                .compareAndUpdateStatus(hostId, HostStatus.AVAILABLE, HostStatus.NEW);
        // A count of 1 means the host was NEW. A count of 0 means the stored status differed or no
        // row matched, and the step then fails.
        ExceptionUtils.unExpected(updated == 1, "Host " + hostId + " is no longer NEW");
    }

}

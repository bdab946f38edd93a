/*
 * One batch status update covers every host id the context names, so multi-host and single-host
 * deletes share this step. Ids arrive as strings and are parsed to longs before the update.
 */
package com.veldevel.ocp.service.task.business.host;

import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Task;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.service.compute.HostDaoManager;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Marks the hosts of the context (its HOST_IDS list, else its HOST_ID) DELETING.
 */
public class PrepareDeleteHostTask extends Task {

    @Override
    public void run(Context context) {
        // The list form is looked up by the key's string value, while the single id below is
        // looked up by the key itself.
        List<String> ids = context.getList(ContextKey.HOST_IDS.getValue());
        if (ids.isEmpty()) {
            // The single HOST_ID becomes a one-element list. If it is absent too,
            // Long.valueOf(null) throws NumberFormatException.
            ids = Collections.singletonList(context.get(ContextKey.HOST_ID));
        }
        BeanUtils.getBean(HostDaoManager.class).batchUpdateHostStatus(
                ids.stream().map(Long::valueOf).collect(Collectors.toList()), HostStatus.DELETING);
    }

}

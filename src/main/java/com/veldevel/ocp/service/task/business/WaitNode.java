package com.veldevel.ocp.service.task.business;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Task;

/**
 * Barrier: the engine starts it only after every earlier subtask has ended; it does nothing itself.
 */
public class WaitNode extends Task {

    @Override
    public void run(Context context) {}
}

package com.veldevel.ocp.core.task.runtime;

import com.veldevel.ocp.core.task.common.Context;

/**
 * One step of a task. run does the step and throws on failure; rollback undoes a finished step.
 * Subclasses keep a public no-arg constructor: a rollback may recreate them by class name.
 */
public abstract class Task {

    public abstract void run(Context context);

    public void rollback(Context context) {}

    public String getName() {
        return getClass().getSimpleName();
    }
}

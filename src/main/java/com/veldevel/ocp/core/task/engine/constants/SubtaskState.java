package com.veldevel.ocp.core.task.engine.constants;

/**
 * State of a subtask, also used as the status of a task.
 */
public enum SubtaskState {
    PENDING,
    RUNNING,
    SUCCESSFUL,
    FAILED,
    CANCELED,
    ROLLED_BACK;

    public boolean isTerminateState() {
        return this != PENDING && this != RUNNING;
    }
}

package com.veldevel.ocp.core.task.engine.manager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SubtaskInstanceManager {

    @Autowired
    private TaskInstanceManager taskInstanceManager;

    /** Interrupts the running subtask and marks it CANCELED; its task then fails. */
    public void cancelSubtask(Long subtaskInstanceId) {
        taskInstanceManager.cancelSubtask(subtaskInstanceId);
    }
}

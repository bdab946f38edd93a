package com.veldevel.ocp.executor.model.task;

import lombok.Data;

/**
 * State of an agent async task; result is the task's result JSON once it succeeded.
 */
@Data
public class AsyncTaskStatus {
    private boolean finished;
    private boolean successful;
    private Object result;
    private String message;
}

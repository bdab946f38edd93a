/*
 * Serves as a base for finders that check whether a task is already working on an object. A
 * subclass passes a mapper that turns the object into a filter, and this class forces the RUNNING
 * status and fetches one row from the task service.
 */
package com.veldevel.ocp.service.task.query;

import com.veldevel.ocp.core.task.engine.constants.SubtaskState;
import com.veldevel.ocp.service.task.TaskService;
import com.veldevel.ocp.service.task.model.BasicTaskInstance;
import com.veldevel.ocp.service.task.param.TaskInstanceQueryParam;

import java.util.Optional;

import org.springframework.data.domain.PageRequest;

public abstract class AbstractTaskFinder {

    private final TaskService taskService;

    protected AbstractTaskFinder(TaskService taskService) {
        this.taskService = taskService;
    }

    /** The id of the latest RUNNING task that operates on the object. */
    protected <T> Optional<Long> findOperatingTask(T object, TaskQueryMapper<T> mapper) {
        TaskInstanceQueryParam param = mapper.toQueryParam(object);
        // Any status the mapper set is overwritten.
        param.setStatus(SubtaskState.RUNNING);
        // Only page 0 with size 1 is read, so at most one id comes back. An empty page gives
        // Optional.empty().
        return taskService.listBasicTaskInstances(param, PageRequest.of(0, 1)).stream()
                .map(BasicTaskInstance::getId)
                .findFirst();
    }
}

/*
 * Finds the operating task of a host through the shared AbstractTaskFinder lookup, using a
 * HostTaskQueryMapper created once in the constructor and kept for every call.
 */
package com.veldevel.ocp.compute.host.service;

import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.service.task.TaskService;
import com.veldevel.ocp.service.task.query.AbstractTaskFinder;
import com.veldevel.ocp.service.task.query.TaskQueryMapper;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class HostOperationTaskFinder extends AbstractTaskFinder {

    private final TaskQueryMapper<Host> hostTaskQueryMapper;

    @Autowired
    public HostOperationTaskFinder(TaskService taskService) {
        super(taskService);
        hostTaskQueryMapper = new HostTaskQueryMapper();
    }

    /**
     * Find host in operating task.
     *
     * @param host host to find
     * @return task id if exists
     */
    public Optional<Long> findOperatingTask(Host host) {
        // Passes the host and the stored mapper to the inherited lookup and returns its result
        // unchanged.
        return findOperatingTask(host, hostTaskQueryMapper);
    }
}

/*
 * TaskQueryMapper for hosts that fills TaskInstanceQueryParam through its builder, setting nothing
 * but hostId.
 */
package com.veldevel.ocp.compute.host.service;

import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.service.task.param.TaskInstanceQueryParam;
import com.veldevel.ocp.service.task.query.TaskQueryMapper;

/**
 * Queries the tasks of a host by its id.
 */
public class HostTaskQueryMapper implements TaskQueryMapper<Host> {

    @Override
    public TaskInstanceQueryParam toQueryParam(Host host) {
        return TaskInstanceQueryParam.builder().hostId(host.getId()).build();
    }
}

package com.veldevel.ocp.service.task.query;

import com.veldevel.ocp.service.task.param.TaskInstanceQueryParam;

/**
 * Turns an object into a query for the tasks that operate on it.
 */
public interface TaskQueryMapper<T> {

    TaskInstanceQueryParam toQueryParam(T object);
}

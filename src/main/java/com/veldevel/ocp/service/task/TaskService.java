/*
 * Lists task instances page by page, each with a short summary of its subtasks.
 */
package com.veldevel.ocp.service.task;

import com.veldevel.ocp.core.metadb.repo.task.SubtaskInstanceRepository;
import com.veldevel.ocp.core.metadb.repo.task.TaskInstanceRepository;
import com.veldevel.ocp.service.task.model.BasicSubtaskInstance;
import com.veldevel.ocp.service.task.model.BasicTaskInstance;
import com.veldevel.ocp.service.task.param.TaskInstanceQueryParam;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class TaskService {

    @Autowired
    private TaskInstanceRepository taskInstanceRepository;

    @Autowired
    private SubtaskInstanceRepository subtaskInstanceRepository;

    /** Tasks matching the param, newest first, each with its subtasks in order. */
    public Page<BasicTaskInstance> listBasicTaskInstances(TaskInstanceQueryParam param, Pageable pageable) {
        // Filtering, ordering and paging come from the repository search, and Page.map keeps the
        // page metadata. Each task then costs one more query for its subtasks, so a page of 20
        // tasks runs 20 subtask queries. Only id, name, status and host id of a task, and id, name
        // and state of each subtask, are copied.
        return taskInstanceRepository.search(param.getHostId(), param.getType(), param.getName(), param.getStatus(), pageable)
                .map(task -> new BasicTaskInstance(task.getId(), task.getName(), task.getStatus(), task.getHostId(),
                        subtaskInstanceRepository.findAllByTaskIdOrderBySeq(task.getId()).stream()
                                .map(s -> new BasicSubtaskInstance(s.getId(), s.getName(), s.getState()))
                                .toList()));
    }
}

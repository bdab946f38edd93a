/*
 * Builds and submits manual task-engine jobs that manage hosts: installing the ocp-agent on a new
 * host, deleting one host, and deleting several hosts in one job. Each job is a Template of
 * ordered task steps plus a Context of string values that the steps read, handed to the task
 * instance manager. Cancellation finds the install job again by host, manual type and the name
 * "Install ocp-agent", so that name has to match in both places. It then cancels the running
 * steps, waits for them to stop and rolls the job back.
 */
package com.veldevel.ocp.compute.host.manager;

import com.veldevel.ocp.common.lang.pattern.Retry;
import com.veldevel.ocp.compute.agent.model.HostAgent;
import com.veldevel.ocp.core.metadb.repo.task.SubtaskInstanceOverviewRepository;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.common.TaskObjectType;
import com.veldevel.ocp.core.task.common.TaskTag;
import com.veldevel.ocp.core.task.engine.constants.SubtaskState;
import com.veldevel.ocp.core.task.engine.constants.TaskType;
import com.veldevel.ocp.core.task.engine.manager.SubtaskInstanceManager;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.runtime.Node;
import com.veldevel.ocp.core.task.runtime.Template;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.service.task.TaskService;
import com.veldevel.ocp.service.task.business.WaitNode;
import com.veldevel.ocp.service.task.business.host.CreateAgentCredentialTask;
import com.veldevel.ocp.service.task.business.host.DeleteHostInfoTask;
import com.veldevel.ocp.service.task.business.host.InstallOcpAgentTask;
import com.veldevel.ocp.service.task.business.host.PreCreateHostCheckTask;
import com.veldevel.ocp.service.task.business.host.PrepareDeleteHostTask;
import com.veldevel.ocp.service.task.business.host.UninstallLegacyOcpAgentTask;
import com.veldevel.ocp.service.task.business.host.UninstallOcpAgentTask;
import com.veldevel.ocp.service.task.business.host.UpdateHardwareConfigTask;
import com.veldevel.ocp.service.task.business.host.UpdateHostStatusTask;
import com.veldevel.ocp.service.task.business.host.UpdateHostSystemInfoTask;
import com.veldevel.ocp.service.task.business.host.UpdateInstallAgentInfoTask;
import com.veldevel.ocp.service.task.business.host.UpdateUninstallAgentInfoTask;
import com.veldevel.ocp.service.task.business.obagent.UninstallLegacyObAgentTask;
import com.veldevel.ocp.service.task.model.BasicSubtaskInstance;
import com.veldevel.ocp.service.task.model.BasicTaskInstance;
import com.veldevel.ocp.service.task.param.TaskInstanceQueryParam;
import com.veldevel.ocp.service.task.util.Beans;
import com.veldevel.ocp.service.task.util.MonagentResourceContextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class HostTaskManager {

    @Autowired
    private TaskInstanceManager taskInstanceManager;

    @Autowired
    private SubtaskInstanceManager subtaskInstanceManager;

    @Autowired
    private TaskService taskService;

    @Autowired
    private SubtaskInstanceOverviewRepository subtaskInstanceOverviewRepository;

    public TaskInstance createHostTask(CreateHostTaskParam param) {
        // Every value goes into the context as a string, so ids and ports are converted here.
        Context context = Context.builder().put(ContextKey.HOST_ID.getValue(), Long.toString(param.getHostId()))
                .put(ContextKey.HOST_IP.getValue(), param.getIp())
                .put(ContextKey.SSH_PORT.getValue(), Integer.toString(param.getPort()))
                .put(ContextKey.HOST_CREDENTIAL_ID.getValue(), Long.toString(param.getCredentialId())).build();
        // The optional agent ports and resource quotas are written only when given, so the context
        // lacks those keys otherwise.
        if (param.getMgragentPort() != null) {
            context.put(ContextKey.OCP_MANAGER_AGENT_HTTP_PORT, param.getMgragentPort().toString());
        }
        if (param.getMonagentPort() != null) {
            context.put(ContextKey.OCP_MONITOR_AGENT_HTTP_PORT, param.getMonagentPort().toString());
        }
        if (param.getMonagentCpuQuota() != null) {
            MonagentResourceContextUtils.putMonagentCpuQuota(context, param.getHostId(),
                    param.getMonagentCpuQuota().toString());
        }
        if (param.getMonagentMemoryQuota() != null) {
            MonagentResourceContextUtils.putMonagentMemoryQuota(context, param.getHostId(),
                    param.getMonagentMemoryQuota().toString());
        }

        // Steps run in the order added: the check and system info come first, old agents are
        // removed before the new credential and agent are installed, and host status is updated
        // last.
        Template template = new TemplateBuilder()
                .name("Install ocp-agent")
                .andThen(new PreCreateHostCheckTask())
                .andThen(new UpdateHostSystemInfoTask())
                .andThen(new UninstallLegacyObAgentTask())
                .andThen(new UninstallLegacyOcpAgentTask())
                .andThen(new CreateAgentCredentialTask())
                .andThen(new InstallOcpAgentTask())
                .andThen(new UpdateInstallAgentInfoTask())
                .andThen(new UpdateHardwareConfigTask())
                .andThen(new UpdateHostStatusTask())
                .build();
        // Returns the task instance created for this template and context.
        return taskInstanceManager.submitManualTask(template, context);
    }

    /**
     * <pre>
     *     1. list ocp-agent install tasks;
     *     2. cancel all running sub-tasks in task instance that type is ManualTask and name is 'Install ocp-agent';
     *     3. wait all sub-task's instances have a terminate status;
     *     4. roll back task.
     * </pre>
     */
    public void cancelInstallOcpAgentTask(long hostId) {
        // Filters by host, manual type and name, and reads the result unpaged so that every match
        // is counted.
        TaskInstanceQueryParam param = TaskInstanceQueryParam.builder().hostId(hostId)
                .type(TaskType.MANUAL)
                .name("Install ocp-agent")
                .build();

        List<BasicTaskInstance> taskInstances = taskService.listBasicTaskInstances(param, Pageable.unpaged()).getContent();
        // Cancelling goes ahead only with exactly one matching job; no match or several matches
        // leaves everything untouched and only logs a warning.
        if (ObjectUtils.isEmpty(taskInstances) || taskInstances.size() != 1) {
            log.warn("Failed to cancel install ocp-agent task on host {}, please retry manually ", hostId);
            return;
        }
        List<BasicSubtaskInstance> subtasks = taskInstances.get(0).getSubtasks();
        if (ObjectUtils.isNotEmpty(subtasks)) {
            // Ids are collected while cancelling, so the wait below polls only the subtasks that
            // were running at this point.
            List<Long> runningSubtaskInstanceIds = new ArrayList<>();
            subtasks
                    .stream()
                    .filter(subtask -> SubtaskState.RUNNING.equals(subtask.getStatus()))
                    .forEach(subtask -> {
                        runningSubtaskInstanceIds.add(subtask.getId());
                        // Each running subtask is cancelled one at a time as the stream reaches
                        // it.
                        subtaskInstanceManager.cancelSubtask(subtask.getId());
                    });

            if (!runningSubtaskInstanceIds.isEmpty()) {
                // Re-reads the cancelled subtasks and checks that all have reached a terminal
                // state, retrying within the limits passed to Retry before moving on.
                Retry.executeUntilWithLimit(
                        () -> subtaskInstanceOverviewRepository
                                .findAllById(runningSubtaskInstanceIds)
                                .stream()
                                .allMatch(subtaskInstanceOverview -> subtaskInstanceOverview.getState().isTerminateState()),
                        t -> t, 1, 5);
            }
        }
        // The rollback runs after the wait, and also when the job had no subtasks or none of them
        // were running.
        taskInstanceManager.rollbackTask(taskInstances.get(0).getId());

    }

    public TaskInstance deleteHostTask(long id) {
        Context context = new Context();
        // The agent and host records are read up front because their address, name, package id and
        // version are copied into the context for the delete steps.
        HostAgent agent = Beans.hostAgentService().getHostAgentByHostId(id);
        Host host = Beans.hostService().findHost(id);

        context.put(ContextKey.HOST_IP, host.getInnerIpAddress());
        context.put(ContextKey.HOST_NAME, host.getName());
        context.put(ContextKey.HOST_ID.getValue(), Long.toString(id));

        long softwarePackageId = agent.getSoftwarePackageId();
        // The package id is stored only when positive; zero or a negative value leaves the key
        // out.
        if (softwarePackageId > 0) {
            context.put(ContextKey.SOFTWARE_PACKAGE_ID.getValue(), Long.toString(softwarePackageId));
        }
        context.put(ContextKey.OCP_AGENT_ORIGIN_VERSION, agent.getVersion());

        TemplateBuilder templateBuilder = new TemplateBuilder();
        // Prepares the delete, uninstalls the agent, records the uninstall, then removes the host
        // record, in that order.
        Template template = templateBuilder.name("Delete host")
                .andThen(new PrepareDeleteHostTask())
                .andThen(new UninstallOcpAgentTask())
                .andThen(new UpdateUninstallAgentInfoTask())
                .andThen(new DeleteHostInfoTask())
                .build();
        return taskInstanceManager.submitManualTask(template, context);
    }

    public TaskInstance batchDeleteHostTask(List<Long> hostIds) {
        // Host ids are stored as a list of strings under HOST_IDS, the key that the later steps
        // are given.
        Context context = Context.builder()
                .putList(ContextKey.HOST_IDS.getValue(), hostIds.stream().map(String::valueOf).collect(Collectors.toList()))
                .build();

        TemplateBuilder templateBuilder = new TemplateBuilder()
                .name("Batch delete host")
                .andThen(new PrepareDeleteHostTask());
        // With more than one host, a WaitNode is put between stages, so [1, 2] gives prepare,
        // wait, uninstall, wait, update, wait, delete. With [5] the four stages run with no waits.
        if (hostIds.size() > 1) {
            templateBuilder.andThen(new Node(new WaitNode()));
        }
        // Each later stage is added with the HOST_IDS key, naming the host id list built above.
        templateBuilder.andThen(new UninstallOcpAgentTask(), ContextKey.HOST_IDS.getValue());
        if (hostIds.size() > 1) {
            templateBuilder.andThen(new Node(new WaitNode()));
        }
        templateBuilder.andThen(new UpdateUninstallAgentInfoTask(), ContextKey.HOST_IDS.getValue());
        if (hostIds.size() > 1) {
            templateBuilder.andThen(new Node(new WaitNode()));
        }
        templateBuilder.andThen(new DeleteHostInfoTask(), ContextKey.HOST_IDS.getValue());


        // One HOST tag per id links the single job to every host it deletes.
        List<TaskTag> tags = hostIds.stream()
                .map(hostId -> TaskTag.builder().objectType(TaskObjectType.HOST).objectId(hostId).build())
                .collect(Collectors.toList());
        return taskInstanceManager.submitManualTask(templateBuilder.build(), context, tags);
    }
}

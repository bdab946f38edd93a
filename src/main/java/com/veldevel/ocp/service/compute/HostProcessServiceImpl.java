/*
 * Brings stored host process records in line with the processes each host agent reports.
 * refreshProcessesRunningInfoOnHost asks the agent about each stored process and passes the answer
 * to onProcessStopped or refreshProcessRunningInfo. Those two methods write status, pid and ports
 * and save the record. fixProcessPorts then maps the stored inner ports onto the ports the host
 * publishes.
 */
package com.veldevel.ocp.service.compute;

import com.veldevel.ocp.compute.host.HostProcessService;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.compute.host.util.RpcPortFinder;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostProcessEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostProcessRepository;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.process.ProcessInfo;
import com.veldevel.ocp.executor.model.process.request.GetProcessInfoRequest;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Keeps the recorded processes of hosts in step with what the host agents report. Ports are kept
 * as a comma-separated list.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class HostProcessServiceImpl implements HostProcessService {

    /**
     * Status values written to process records as plain strings.
     */
    private static final String STATUS_RUNNING = "RUNNING";
    private static final String STATUS_STOPPED = "STOPPED";

    private final HostProcessRepository hostProcessRepository;
    private final RemoteExecutorFactory remoteExecutorFactory;

    @Override
    public List<HostProcessEntity> findAllByHostId(long hostId) {
        return hostProcessRepository.findAllByHostId(hostId);
    }

    @Override
    public void onProcessStopped(Long processId) {
        // An unknown id is ignored; a stopped process loses its pid but keeps its last recorded
        // ports.
        hostProcessRepository.findById(processId).ifPresent(process -> {
            process.setStatus(STATUS_STOPPED);
            process.setPid(null);
            hostProcessRepository.save(process);
        });
    }

    @Override
    public void refreshProcessRunningInfo(Long processId, ProcessInfo processInfo) {
        hostProcessRepository.findById(processId).ifPresent(process -> {
            process.setStatus(STATUS_RUNNING);
            process.setPid(processInfo.getPid());
            // Example: reported ports 2881 and 2882 are stored as "2881,2882".
            process.setPorts(StringUtils.join(processInfo.getPorts(), ","));
            hostProcessRepository.save(process);
        });
    }

    /**
     * Asks the host's agent for each recorded process by its alias; the first match is taken.
     */
    @Override
    public void refreshProcessesRunningInfoOnHost(Long hostId) {
        // One executor serves every process of the host, and each process lookup is a separate
        // agent call.
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
        for (HostProcessEntity process : findAllByHostId(hostId)) {
            GetProcessInfoRequest request = GetProcessInfoRequest.builder()
                    .processName(process.getMeta().getAlias()).build();
            List<ProcessInfo> processInfoList = agentExecutor.getProcessInfoByName(request).getProcessInfoList();
            // An empty or null answer marks the process stopped; an exception from the agent call
            // leaves the loop, so the remaining processes are not refreshed.
            if (CollectionUtils.isEmpty(processInfoList)) {
                log.warn("process '{}' not found on host {}", process.getMeta().getAlias(), hostId);
                onProcessStopped(process.getId());
            } else {
                refreshProcessRunningInfo(process.getId(), processInfoList.get(0));
            }
        }
    }

    /**
     * Replaces each inner port by the port the host publishes for it ("publish:inner").
     */
    @Override
    @Transactional
    public void fixProcessPorts(Long hostId) {
        for (HostProcessEntity process : findAllByHostId(hostId)) {
            // Records with no ports, or only whitespace, are left unchanged.
            if (StringUtils.isBlank(process.getPorts())) {
                continue;
            }
            List<String> publishPorts = process.getHost().getPublishPorts();
            // Each comma-separated entry is trimmed and passed to RpcPortFinder with the host's
            // published ports, and the results are joined back with commas in their original
            // order.
            process.setPorts(Arrays.stream(process.getPorts().split(","))
                    .map(port -> RpcPortFinder.findRpcPort(port.trim(), publishPorts))
                    .collect(Collectors.joining(",")));
            hostProcessRepository.save(process);
        }
    }

}

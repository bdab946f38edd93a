/*
 * Contract for the process records kept per host: listing them, marking one stopped, refreshing
 * running info for one process or for all processes on a host, and fixing their ports.
 */
package com.veldevel.ocp.compute.host;

import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostProcessEntity;
import com.veldevel.ocp.executor.model.process.ProcessInfo;

import java.util.List;

public interface HostProcessService {

    List<HostProcessEntity> findAllByHostId(long hostId);

    void onProcessStopped(Long processId);

    void refreshProcessRunningInfo(Long processId, ProcessInfo processInfo);

    void refreshProcessesRunningInfoOnHost(Long hostId);

    void fixProcessPorts(Long hostId);

}

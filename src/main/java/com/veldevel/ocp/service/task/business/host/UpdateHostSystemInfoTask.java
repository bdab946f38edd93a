/*
 * Reads hostname, OS, OS version and architecture through an SSH executor, bounded by the default
 * remote command timeout. It copies them onto the stored host entity and saves it. The
 * architecture written here is what InstallOcpAgentTask reads to choose the agent package.
 */
package com.veldevel.ocp.service.task.business.host;

import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Task;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.executor.model.compute.HostInfo;
import com.veldevel.ocp.service.compute.HostDaoManager;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Records the host's name, operating system ("name version architecture") and architecture, read
 * over SSH.
 */
public class UpdateHostSystemInfoTask extends Task {

    @Override
    public void run(Context context) {
        long hostId = HostTaskSupport.hostId(context);
        HostInfo info = BeanUtils.getBean(RemoteExecutorFactory.class).createSshExecutor(hostId)
                .getHostInfo(Beans.propertyManager().getRemoteCommandDefaultTimeout());
        HostEntity host = BeanUtils.getBean(HostDaoManager.class).findHostEntity(hostId);
        host.setName(info.getHostname());
        // Null parts are dropped before joining. For example, os "Linux", version null and
        // architecture "x86_64" give "Linux x86_64", and three nulls give an empty string.
        host.setOperatingSystem(Stream.of(info.getOs(), info.getOsVersion(), info.getArchitecture())
                .filter(Objects::nonNull).collect(Collectors.joining(" ")));
        host.setArchitecture(info.getArchitecture());
        // The whole loaded entity is saved, so fields not set above keep their stored values.
        BeanUtils.getBean(HostRepository.class).save(host);
    }

}

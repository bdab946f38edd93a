package com.veldevel.ocp.service.bindcpucore.dao;

import com.veldevel.ocp.core.metadb.repo.bindCpuCore.CpuBindCoreServerStateRepository;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class CpuCoreBindDaoManager {

    private final CpuBindCoreServerStateRepository cpuBindCoreServerStateRepository;

    /**
     * Removes the CPU-core binding state of the servers on this IP.
     */
    public void deleteByServerIp(String serverIp) {
        cpuBindCoreServerStateRepository.deleteByServerIp(serverIp);
    }

}

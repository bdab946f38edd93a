/*
 * Serves host statistics by passing each query straight to ComputeStatsMapper; only hostByIdc
 * reshapes the rows, converting each one through HostStatsMapper.INSTANCE into a HostIdcStats.
 */
package com.veldevel.ocp.compute.host.service;

import com.veldevel.ocp.compute.host.ComputeStatsService;
import com.veldevel.ocp.core.metadb.dao.stats.ComputeStatsMapper;
import com.veldevel.ocp.core.metadb.repo.compute.ObServerHostTypeStats;
import com.veldevel.ocp.core.model.host.HostIdcStats;
import com.veldevel.ocp.core.model.mappers.HostStatsMapper;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ComputeStatsServiceImpl implements ComputeStatsService {

    @Autowired
    private ComputeStatsMapper computeStatsMapper;

    @Override
    public List<HostIdcStats> hostByIdc() {
        return computeStatsMapper.hostStatsByIdc().stream()
                .map(HostStatsMapper.INSTANCE::toHostIdcStats)
                .collect(Collectors.toList());
    }

    @Override
    public List<String> listIpByClusterIdAndHostTypes(long clusterId, List<String> hostTypes) {
        return computeStatsMapper.listIpByClusterIdAndHostTypes(clusterId, hostTypes);
    }

    /**
     * Passes the server list to the mapper as given; unlike the two methods above, this one does
     * not override ComputeStatsService.
     */
    public List<ObServerHostTypeStats> listObServerHostTypeByIp(List<String> serverList) {
        return computeStatsMapper.listObServerHostTypeByIp(serverList);
    }

}

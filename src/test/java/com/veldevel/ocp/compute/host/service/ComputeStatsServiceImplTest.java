/*
 * Checks the host statistics queries of ComputeStatsServiceImpl: host counts per IDC, the IPs of
 * OB server hosts filtered by cluster and host type, and the host-type name per IP. Hosts are
 * saved with a chosen host type, and ObServerEntity rows tie them to cluster ids made unique with
 * HostFixtures.next().
 */
package com.veldevel.ocp.compute.host.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.metadb.repo.compute.ObServerHostTypeStats;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostTypeEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.IdcEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObServerRepository;
import com.veldevel.ocp.core.model.host.HostIdcStats;
import com.veldevel.ocp.support.HostFixtures;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class ComputeStatsServiceImplTest {

    @Autowired
    private ComputeStatsServiceImpl computeStatsService;
    @Autowired
    private HostRepository hostRepository;
    @Autowired
    private ObServerRepository serverRepository;
    @Autowired
    private HostFixtures fixtures;

    @Test
    void hostsPerIdcAndClusterHostIpsByType() {
        IdcEntity idc = fixtures.idc();
        // This IDC gets no hosts, so a 0 count for it shows that empty IDCs are still listed.
        IdcEntity empty = fixtures.idc();
        HostTypeEntity t1 = fixtures.hostType();
        HostTypeEntity t2 = fixtures.hostType();
        HostEntity h1 = host(idc, t1);
        HostEntity h2 = host(idc, t2);
        HostEntity h3 = host(idc, t1);
        long cluster = HostFixtures.next();
        server(h1, cluster);
        server(h2, cluster);
        // h3 shares t1 with h1 but sits in a different cluster. h2 shares the cluster but has type
        // t2.
        server(h3, cluster + 1);

        Map<Long, Long> counts = computeStatsService.hostByIdc().stream()
                .collect(Collectors.toMap(HostIdcStats::getIdcId, HostIdcStats::getHostCount));
        // All three hosts were placed in this IDC, whatever their cluster.
        assertEquals(3L, counts.get(idc.getId()));
        assertEquals(0L, counts.get(empty.getId()));

        // Only h1 is both in the cluster and of type t1. Filtering on just one of the two would
        // also have let in h3 or h2.
        assertEquals(List.of(h1.getInnerIpAddress()),
                computeStatsService.listIpByClusterIdAndHostTypes(cluster, List.of(t1.getName())));

        // Maps each requested IP to its host-type name. Only h1 and h2 are asked for, so h3 is not
        // expected in the map.
        Map<String, String> types = computeStatsService
                .listObServerHostTypeByIp(List.of(h1.getInnerIpAddress(), h2.getInnerIpAddress())).stream()
                .collect(Collectors.toMap(ObServerHostTypeStats::getServerIp, ObServerHostTypeStats::getHostTypeName));
        assertEquals(Map.of(h1.getInnerIpAddress(), t1.getName(), h2.getInnerIpAddress(), t2.getName()), types);
    }

    /**
     * Places an ONLINE host in the IDC, then saves it again with the given host type.
     */
    private HostEntity host(IdcEntity idc, HostTypeEntity type) {
        HostEntity host = fixtures.host(HostStatus.ONLINE, idc);
        host.setHostType(type);
        return hostRepository.save(host);
    }

    /**
     * Saves an OB server row that links the host id to a cluster id.
     */
    private void server(HostEntity host, long clusterId) {
        ObServerEntity server = new ObServerEntity();
        server.setHostId(host.getId());
        server.setClusterId(clusterId);
        serverRepository.save(server);
    }

}

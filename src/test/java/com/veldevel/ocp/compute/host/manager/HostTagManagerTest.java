/*
 * Checks that HostTagManager.getTags gives one HostTag per ServiceSummary, in input order, filled
 * in from the matching cluster rows. Clusters for OB, OB proxy, binlog and log service are saved
 * under names made unique by HostFixtures.next(). Then summaries for known, unknown and
 * ARBITRATION services are resolved, to check both the filled-in tags and the fallbacks.
 */
package com.veldevel.ocp.compute.host.manager;

import static com.veldevel.ocp.core.constant.compute.HostServiceType.ARBITRATION;
import static com.veldevel.ocp.core.constant.compute.HostServiceType.BINLOG_SERVICE;
import static com.veldevel.ocp.core.constant.compute.HostServiceType.LOG_SERVICE;
import static com.veldevel.ocp.core.constant.compute.HostServiceType.OB_CLUSTER;
import static com.veldevel.ocp.core.constant.compute.HostServiceType.OB_PROXY;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogClusterEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.repo.BinlogClusterRepository;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceClusterEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.repository.LogServiceClusterRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterOverviewRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyClusterRepository;
import com.veldevel.ocp.core.model.host.HostTag;
import com.veldevel.ocp.core.model.host.ServiceSummary;
import com.veldevel.ocp.support.HostFixtures;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class HostTagManagerTest {

    @Autowired
    private HostTagManager tagManager;
    @Autowired
    private ObClusterOverviewRepository obRepository;
    @Autowired
    private ObproxyClusterRepository proxyRepository;
    @Autowired
    private BinlogClusterRepository binlogRepository;
    @Autowired
    private LogServiceClusterRepository logRepository;

    @Test
    void tagPerServiceTypeAndFallbacksForUnknownClusters() {
        // The same n is used for unique names, the OB cluster id and the log-service inner cluster
        // id, so the expected ids can be written directly.
        long n = HostFixtures.next();
        ObClusterOverviewEntity ob = new ObClusterOverviewEntity();
        ob.setObClusterId(n);
        ob.setName("ob-" + n);
        ob.setType("PRIMARY");
        obRepository.save(ob);
        ObproxyClusterEntity proxy = new ObproxyClusterEntity();
        proxy.setName("px-" + n);
        BinlogClusterEntity binlog = new BinlogClusterEntity();
        binlog.setName("bl-" + n);
        LogServiceClusterEntity log = new LogServiceClusterEntity();
        log.setName("ls-" + n);
        log.setInnerClusterId(n);
        proxyRepository.save(proxy);
        binlogRepository.save(binlog);
        logRepository.save(log);

        // OB_CLUSTER and LOG_SERVICE service names take the form "name:id", while OB_PROXY and
        // BINLOG_SERVICE names are the bare cluster name.
        List<HostTag> tags = tagManager.getTags(List.of(new ServiceSummary(OB_CLUSTER, "ob-" + n + ":" + n),
                new ServiceSummary(OB_PROXY, "px-" + n), new ServiceSummary(BINLOG_SERVICE, "bl-" + n),
                new ServiceSummary(LOG_SERVICE, "ls-" + n + ":" + n), new ServiceSummary(OB_CLUSTER, "none:1"),
                new ServiceSummary(OB_PROXY, "none"), new ServiceSummary(ARBITRATION, "a"),
                new ServiceSummary(LOG_SERVICE, "none-ls:77"), new ServiceSummary(BINLOG_SERVICE, "none")));
        // A known OB cluster's tag carries the overview row id, the OB cluster id n parsed from
        // the name, and the cluster type PRIMARY.
        assertEquals(List.of(OB_CLUSTER, ob.getId(), n, "PRIMARY"), List.of(tags.get(0).getType(),
                tags.get(0).getClusterId(), tags.get(0).getObClusterId(), tags.get(0).getClusterType()));
        assertEquals(proxy.getId(), tags.get(1).getObproxyClusterId());
        assertEquals(binlog.getId(), tags.get(2).getBinlogClusterId());
        assertEquals(log.getId(), tags.get(3).getLogserviceClusterId());
        // For a log service, the inner cluster id comes from the part of the name after the colon.
        assertEquals(n, tags.get(3).getLogserviceInnerClusterId());

        // Indices 4 to 6 are the unknown OB cluster, the unknown proxy and the ARBITRATION
        // service. Each is expected to be equal to an empty HostTag, so nothing is filled in, not
        // even the type.
        assertEquals(List.of(new HostTag(), new HostTag(), new HostTag()), tags.subList(4, 7));
        // An unknown log service still gets its type, and its name and inner id are parsed from
        // "none-ls:77", giving 77 as a long.
        assertEquals(List.of(LOG_SERVICE, "none-ls", 77L), List.of(tags.get(7).getType(),
                tags.get(7).getLogserviceClusterName(), tags.get(7).getLogserviceInnerClusterId()));
        // An unknown binlog service keeps its type with no cluster id. Arrays.asList allows the
        // null that List.of would reject.
        assertEquals(Arrays.asList(BINLOG_SERVICE, null), Arrays.asList(tags.get(8).getType(),
                tags.get(8).getBinlogClusterId()));
    }

}

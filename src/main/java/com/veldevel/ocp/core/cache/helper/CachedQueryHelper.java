/*
 * Spring component wrapping four cluster repositories behind single-call lookups that unwrap
 * Optional to null. Two lookups also filter by a cluster id: the OB cluster lookup by obClusterId,
 * and the log service lookup by innerClusterId. Callers must null-check every result rather than
 * call Optional methods.
 */
package com.veldevel.ocp.core.cache.helper;

import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogClusterEntity;
import com.veldevel.ocp.core.metadb.repo.binlog.repo.BinlogClusterRepository;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceClusterEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.repository.LogServiceClusterRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterOverviewRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyClusterRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Cluster lookups by name; each returns null when nothing matches.
 */
@Component
public class CachedQueryHelper {
    /**
     * Field injection: these fields stay null if the class is created with new instead of by
     * Spring.
     */
    @Autowired
    private ObClusterOverviewRepository obClusterOverviewRepository;
    @Autowired
    private ObproxyClusterRepository obproxyClusterRepository;
    @Autowired
    private BinlogClusterRepository binlogClusterRepository;
    @Autowired
    private LogServiceClusterRepository logServiceClusterRepository;

    public ObClusterOverviewEntity findObClusterByObClusterIdAndName(Long obClusterId, String name) {
        // Matches on both obClusterId and name; null means no overview row has that pair.
        return obClusterOverviewRepository.findByObClusterIdAndName(obClusterId, name).orElse(null);
    }

    public ObproxyClusterEntity findObproxyClusterByName(String name) {
        // orElse(null) turns an empty Optional into null.
        return obproxyClusterRepository.findByName(name).orElse(null);
    }

    public BinlogClusterEntity findBinlogClusterByName(String name) {
        return binlogClusterRepository.findByName(name).orElse(null);
    }

    public LogServiceClusterEntity findLogServiceByClusterIdAndName(Long innerClusterId, String name) {
        // Keyed by innerClusterId and name together; one without the other does not match.
        return logServiceClusterRepository.findByInnerClusterIdAndName(innerClusterId, name).orElse(null);
    }
}

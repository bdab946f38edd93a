/*
 * Turns the service summaries reported for a host into HostTag values. For each summary it looks
 * up the matching cluster record through the cached query helper and copies that record's ids and
 * names onto the tag. Each summary is handled on its own, so the result has one tag per summary in
 * input order. OB cluster and log service summaries carry a combined "name:id" string that is
 * split before the lookup. OB proxy and binlog summaries are looked up by the plain name.
 */
package com.veldevel.ocp.compute.host.manager;

import com.veldevel.ocp.common.lang.Pair;
import com.veldevel.ocp.core.cache.helper.CachedQueryHelper;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.metadb.repo.binlog.entity.BinlogClusterEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.model.host.HostTag;
import com.veldevel.ocp.core.model.host.ServiceSummary;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HostTagManager {

    @Autowired
    private CachedQueryHelper cachedQueryHelper;

    /**
     * Maps the summaries in encounter order; an empty collection gives an empty list.
     */
    public List<HostTag> getTags(Collection<ServiceSummary> serviceSummaries) {
        return serviceSummaries.stream()
                .map(this::getTag)
                .collect(Collectors.toList());
    }

    private HostTag getTag(ServiceSummary summary) {
        String serviceName = summary.getName();
        HostTag hostTag = new HostTag();
        // A summary type with no case here returns a tag on which this method has set nothing.
        switch (summary.getType()) {
            case OB_CLUSTER: {
                Pair<Long, String> pair = getObClusterIdAndName(serviceName);
                ObClusterOverviewEntity obCluster = cachedQueryHelper
                        .findObClusterByObClusterIdAndName(pair.getLeft(), pair.getRight());
                // The type is set only when the cluster is found, so an unknown OB cluster or OB
                // proxy yields a tag with no type.
                if (obCluster != null) {
                    hostTag.setType(HostServiceType.OB_CLUSTER);
                    hostTag.setClusterType(obCluster.getType());
                    hostTag.setClusterId(obCluster.getId());
                    hostTag.setObClusterId(obCluster.getObClusterId());
                    hostTag.setClusterName(obCluster.getName());
                }
                break;
            }
            case OB_PROXY: {
                String obproxyClusterName = summary.getName();
                ObproxyClusterEntity obproxyCluster = cachedQueryHelper.findObproxyClusterByName(obproxyClusterName);
                if (obproxyCluster != null) {
                    hostTag.setType(HostServiceType.OB_PROXY);
                    hostTag.setObproxyClusterId(obproxyCluster.getId());
                    hostTag.setObproxyClusterName(obproxyCluster.getName());
                }
                break;
            }
            case BINLOG_SERVICE: {
                String binlogClusterName = summary.getName();
                BinlogClusterEntity binlogCluster = cachedQueryHelper.findBinlogClusterByName(binlogClusterName);
                // Unlike the OB cases, the type is set before the null check, so the tag is typed
                // even when no binlog cluster matches.
                hostTag.setType(HostServiceType.BINLOG_SERVICE);
                if (binlogCluster != null) {
                    hostTag.setBinlogClusterId(binlogCluster.getId());
                    hostTag.setBinlogClusterName(binlogCluster.getName());
                }
                break;
            }
            case LOG_SERVICE: {
                Pair<Long, String> pair = getObClusterIdAndName(serviceName);
                LogServiceClusterEntity logServiceCluster = cachedQueryHelper
                        .findLogServiceByClusterIdAndName(pair.getLeft(), pair.getRight());
                hostTag.setType(HostServiceType.LOG_SERVICE);
                if (logServiceCluster != null) {
                    hostTag.setLogserviceClusterId(logServiceCluster.getId());
                    hostTag.setLogserviceClusterName(logServiceCluster.getName());
                    hostTag.setLogserviceInnerClusterId(logServiceCluster.getInnerClusterId());
                } else {
                    hostTag.setLogserviceClusterName(pair.getRight());
                    hostTag.setLogserviceInnerClusterId(pair.getLeft());
                }
                break;
            }
        }
        return hostTag;
    }

    /**
     * Splits on ":" and expects exactly two parts, name first and numeric id second. For example,
     * "obcluster1:1001" gives (1001, "obcluster1"), while "a:b:c" or a null name gives null. A
     * non-numeric id makes Long.parseLong throw NumberFormatException.
     */
    private Pair<Long, String> getObClusterIdAndName(String serviceName) {
        return Optional.ofNullable(serviceName)
                .map(s -> s.split(":"))
                .filter(strings -> strings.length == 2)
                .map(strings -> Pair.of(Long.parseLong(strings[1]), strings[0]))
                .orElse(null);
    }


}

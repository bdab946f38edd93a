/*
 * Implementation of HostStatsMapper that copies the IDC id, name and host count field by field.
 */
package com.veldevel.ocp.core.model.mappers;

import com.veldevel.ocp.core.metadb.repo.compute.IdcHostStats;
import com.veldevel.ocp.core.model.host.HostIdcStats;

public class HostStatsMapperImpl implements HostStatsMapper {

    @Override
    public HostIdcStats toHostIdcStats(IdcHostStats stats) {
        // A null stats object maps to null, so callers must handle a null result.
        if (stats == null) {
            return null;
        } else {

            HostIdcStats hostIdcStats = new HostIdcStats();

            hostIdcStats.setIdcId(stats.getIdcId());
            hostIdcStats.setIdcName(stats.getIdcName());
            hostIdcStats.setHostCount(stats.getHostCount());

            return hostIdcStats;
        }
    }

}

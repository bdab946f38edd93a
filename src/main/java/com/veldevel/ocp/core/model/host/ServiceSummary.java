/*
 * Type and name of one service on a host, used in Host and HostOverview lists.
 */
package com.veldevel.ocp.core.model.host;

import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostServiceOverviewEntity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ServiceSummary {

    private HostServiceType type;
    private String name;

    /**
     * Copies only type and name from the overview entity, the same pair that Host.from builds from
     * each service.
     */
    public static ServiceSummary fromOverview(HostServiceOverviewEntity entity) {
        return new ServiceSummary(entity.getType(), entity.getName());
    }

}

/*
 * Row of ComputeStatsMapper.listObServerHostTypeByIp: a host IP with its type name.
 */
package com.veldevel.ocp.core.metadb.repo.compute;

import lombok.Data;

@Data
public class ObServerHostTypeStats {
    private String serverIp;
    private String hostTypeName;
}

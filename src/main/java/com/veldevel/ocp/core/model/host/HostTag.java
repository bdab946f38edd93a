/*
 * One service membership of a host, with cluster ids and names for ob, obproxy, binlog and
 * logservice clusters, and a logservice inner cluster id.
 */
package com.veldevel.ocp.core.model.host;

import com.veldevel.ocp.core.constant.compute.HostServiceType;

import lombok.Data;

@Data
public class HostTag {

    private HostServiceType type;
    private String clusterType;
    private Long clusterId;
    private Long obClusterId;
    private String clusterName;
    private Long obproxyClusterId;
    private String obproxyClusterName;
    private Long binlogClusterId;
    private String binlogClusterName;
    private Long logserviceClusterId;
    private String logserviceClusterName;
    private Long logserviceInnerClusterId;

}

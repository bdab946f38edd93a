/*
 * Contract for per-IDC host statistics and for listing the IPs of a cluster's hosts filtered by
 * host type.
 */
package com.veldevel.ocp.compute.host;

import com.veldevel.ocp.core.model.host.HostIdcStats;

import java.util.List;

public interface ComputeStatsService {

    List<HostIdcStats> hostByIdc();

    List<String> listIpByClusterIdAndHostTypes(long clusterId, List<String> hostTypes);

}

/*
 * Port occupancy results for one host, identified by its IP address rather than a host id.
 */
package com.veldevel.ocp.compute.host.model;

import com.veldevel.ocp.executor.model.compute.PortOccupiedInfo;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class CheckHostPortOccupiedResult {

    private String hostIpAddress;
    private List<PortOccupiedInfo> resultList;

}

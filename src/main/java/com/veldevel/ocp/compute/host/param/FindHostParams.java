package com.veldevel.ocp.compute.host.param;

import com.veldevel.ocp.core.constant.compute.HostStatus;

import java.util.List;

import lombok.Data;

/**
 * Filters of a host lookup; an empty filter matches every host.
 */
@Data
public class FindHostParams {

    private List<Long> ids;
    private List<HostStatus> statuses;

}

/*
 * Request naming hosts and ports to check for occupation.
 */
package com.veldevel.ocp.compute.host.param;

import java.util.List;

import lombok.Data;

@Data
public class BatchCheckPortOccupiedRequest {

    private List<Long> hostIdList;
    private List<Integer> portList;

}

/*
 * Request to check whether one username exists on several hosts.
 */
package com.veldevel.ocp.compute.host.param;

import java.util.List;

import lombok.Data;

@Data
public class BatchCheckHostUserExistsRequest {

    private List<Long> hostIdList;
    private String username;

}

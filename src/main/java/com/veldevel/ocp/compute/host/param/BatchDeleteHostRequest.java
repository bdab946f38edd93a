/*
 * Request listing the ids of hosts to delete.
 */
package com.veldevel.ocp.compute.host.param;

import java.util.List;

import lombok.Data;

@Data
public class BatchDeleteHostRequest {

    private List<Long> hostIdList;

}

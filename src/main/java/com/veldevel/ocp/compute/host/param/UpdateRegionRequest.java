/*
 * Only a region's description can be changed through this request.
 */
package com.veldevel.ocp.compute.host.param;

import lombok.Data;

@Data
public class UpdateRegionRequest {

    private String description;

}

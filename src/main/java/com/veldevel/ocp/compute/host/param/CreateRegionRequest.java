/*
 * Request body for a new region: name and description.
 */
package com.veldevel.ocp.compute.host.param;

import lombok.Data;

@Data
public class CreateRegionRequest {

    private String name;
    private String description;

}

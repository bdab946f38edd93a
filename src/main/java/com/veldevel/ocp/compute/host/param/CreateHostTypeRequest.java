/*
 * Request body for a new host type: name and description.
 */
package com.veldevel.ocp.compute.host.param;

import lombok.Data;

@Data
public class CreateHostTypeRequest {

    private String name;
    private String description;

}

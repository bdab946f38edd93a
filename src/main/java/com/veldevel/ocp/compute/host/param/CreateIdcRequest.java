/*
 * Request for a new IDC, naming its region by id.
 */
package com.veldevel.ocp.compute.host.param;

import lombok.Data;

@Data
public class CreateIdcRequest {

    private String name;
    private Long regionId;
    private String description;

}

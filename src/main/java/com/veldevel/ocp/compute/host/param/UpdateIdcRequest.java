/*
 * Only an IDC's description can be changed through this request.
 */
package com.veldevel.ocp.compute.host.param;

import lombok.Data;

@Data
public class UpdateIdcRequest {

    private String description;

}

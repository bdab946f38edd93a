/*
 * Whether a user exists on one host; exists is a boxed Boolean, so it may be null.
 */
package com.veldevel.ocp.compute.host.model;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class CheckHostUserExistsResult {

    private Long hostId;
    private String hostIp;
    private String user;
    private Boolean exists;

}

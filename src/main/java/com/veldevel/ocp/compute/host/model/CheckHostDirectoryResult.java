/*
 * Directory check result for one host and user, with permission results grouped by directory.
 */
package com.veldevel.ocp.compute.host.model;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class CheckHostDirectoryResult {

    private Long hostId;
    private String hostIp;
    private String user;
    private List<CheckHostDirectoryPermissionsResult> permissionsResults;

}

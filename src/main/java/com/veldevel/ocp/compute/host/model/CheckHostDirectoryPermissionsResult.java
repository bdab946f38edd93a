/*
 * Results for one directory; each entry pairs a requested permission with its check result or
 * error.
 */
package com.veldevel.ocp.compute.host.model;

import com.veldevel.ocp.core.model.host.HostDirectory;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class CheckHostDirectoryPermissionsResult {

    private HostDirectory directory;
    private List<CheckHostDirectorySinglePermissionResult> permissionResultList;

}

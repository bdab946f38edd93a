/*
 * Outcome of checking one permission: the permission, the executor's check result, and an error
 * message.
 */
package com.veldevel.ocp.compute.host.model;

import com.veldevel.ocp.executor.model.file.HostDirectoryPermission;
import com.veldevel.ocp.executor.model.file.HostDirectoryPermissionCheckResult;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class CheckHostDirectorySinglePermissionResult {

    private HostDirectoryPermission hostDirectoryPermission;
    private HostDirectoryPermissionCheckResult checkResult;
    private String errorMessage;

}

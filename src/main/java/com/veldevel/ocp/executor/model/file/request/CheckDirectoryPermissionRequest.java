/*
 * Immutable, builder-made request naming a directory, a user and the permission to check. It also
 * carries an onlyExistingAncestor flag, which defaults to false when the builder does not set it.
 */
package com.veldevel.ocp.executor.model.file.request;

import com.veldevel.ocp.executor.model.file.HostDirectoryPermission;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class CheckDirectoryPermissionRequest {
    private final String directory;
    private final String user;
    private final HostDirectoryPermission permission;
    private final boolean onlyExistingAncestor;
}

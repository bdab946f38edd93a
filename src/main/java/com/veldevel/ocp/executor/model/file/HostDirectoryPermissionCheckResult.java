/*
 * Outcomes of a directory permission check: a pass, a missing user or directory, a non-directory,
 * a denied permission of some kind, or a failed check.
 */
package com.veldevel.ocp.executor.model.file;

public enum HostDirectoryPermissionCheckResult {
    PASS,
    USER_NOT_EXISTS,
    DIRECTORY_NOT_EXISTS,
    NOT_DIRECTORY,
    NO_PERMISSION,
    NO_READ_PERMISSION,
    NO_WRITE_PERMISSION,
    NO_EXECUTE_PERMISSION,
    CHECK_FAILED
}

/*
 * Mutable, builder-made install request: package name, file, force flag, install path and task
 * token.
 */
package com.veldevel.ocp.executor.model.pkg.request;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class InstallPackageRequest {
    private String name;
    private String file;
    private boolean force;
    private String installPath;
    private String taskToken;
}

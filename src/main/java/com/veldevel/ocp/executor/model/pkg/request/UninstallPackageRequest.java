/*
 * Immutable request naming a package and its install path for removal.
 */
package com.veldevel.ocp.executor.model.pkg.request;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class UninstallPackageRequest {
    private final String name;
    private final String installPath;
}

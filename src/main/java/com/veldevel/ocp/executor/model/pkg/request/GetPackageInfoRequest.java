/*
 * Immutable request naming one package, built through its all-arguments constructor.
 */
package com.veldevel.ocp.executor.model.pkg.request;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class GetPackageInfoRequest {
    private final String packageName;
}

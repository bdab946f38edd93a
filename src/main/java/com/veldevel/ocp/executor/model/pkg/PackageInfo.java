/*
 * Mutable holder of one package's name and install path.
 */
package com.veldevel.ocp.executor.model.pkg;

import lombok.Data;

@Data
public class PackageInfo {
    private String name;
    private String installPath;
}

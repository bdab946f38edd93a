/*
 * Install outcome: whether anything changed, plus the installed package's name and install path.
 */
package com.veldevel.ocp.executor.model.pkg;

import lombok.Data;

@Data
public class InstallPackageResult {
    private Boolean changed;
    private PackageInfo packageInfo;
}

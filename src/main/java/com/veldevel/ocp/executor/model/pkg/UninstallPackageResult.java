/*
 * Uninstall outcome telling whether anything changed; it is a Boolean, so it can be null.
 */
package com.veldevel.ocp.executor.model.pkg;

import lombok.Data;

@Data
public class UninstallPackageResult {
    private Boolean changed;
}

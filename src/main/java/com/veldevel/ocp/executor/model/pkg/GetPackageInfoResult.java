/*
 * Wraps the list of package details returned for a package query.
 */
package com.veldevel.ocp.executor.model.pkg;

import java.util.List;

import lombok.Data;

@Data
public class GetPackageInfoResult {
    private List<PackageInfo> packageInfoList;
}

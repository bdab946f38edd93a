/*
 * Result of a package extraction, holding a base path and a file path.
 */
package com.veldevel.ocp.executor.model.pkg;

import lombok.Data;

@Data
public class ExtractPackageResult {
    private String basePath;
    private String filePath;
}

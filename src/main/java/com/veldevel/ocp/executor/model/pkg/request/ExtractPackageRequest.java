/*
 * Mutable, builder-made request to extract a package file into a target path, either the whole
 * package or one named file, with a task token.
 */
package com.veldevel.ocp.executor.model.pkg.request;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ExtractPackageRequest {
    private String packageFile;
    private String targetPath;
    private boolean extractAll;
    private String fileInPackage;
    private String taskToken;
}

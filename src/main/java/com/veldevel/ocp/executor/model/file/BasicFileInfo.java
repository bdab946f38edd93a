/*
 * Mutable holder of a single file path.
 */
package com.veldevel.ocp.executor.model.file;

import lombok.Data;

@Data
public class BasicFileInfo {
    private String path;
}

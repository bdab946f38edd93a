/*
 * Mutable result telling whether a file exists; defaults to false.
 */
package com.veldevel.ocp.executor.model.file;

import lombok.Data;

@Data
public class GetFileExistsResult {
    private boolean exists;
}

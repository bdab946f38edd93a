/*
 * A resolved path and whether it exists; exists is a Boolean, so it may be null.
 */
package com.veldevel.ocp.executor.model.file;

import lombok.Data;

@Data
public class RealPath {
    private String path;
    private Boolean exists;
}

/*
 * Mutable holder of one process id, which may be null.
 */
package com.veldevel.ocp.executor.model.obproxy;

import lombok.Data;

@Data
public class ObproxyProcessInfo {
    private Integer pid;
}

/*
 * Mutable holder of a process's pid, its name and the list of its ports.
 */
package com.veldevel.ocp.executor.model.process;

import java.util.List;

import lombok.Data;

@Data
public class ProcessInfo {
    private Integer pid;
    private String name;
    private List<Integer> ports;
}

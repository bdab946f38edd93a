/*
 * Wraps the list of process details that were found.
 */
package com.veldevel.ocp.executor.model.process;

import java.util.List;

import lombok.Data;

@Data
public class GetProcessInfoResult {
    private List<ProcessInfo> processInfoList;
}

/*
 * Mutable holder of one agent process's state, either running or stopped.
 */
package com.veldevel.ocp.executor.model.agent;

import lombok.Data;

@Data
public class AgentServiceStatus {
    private AgentState state;
}

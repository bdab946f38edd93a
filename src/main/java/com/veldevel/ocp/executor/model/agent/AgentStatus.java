/*
 * Overall agent state, plus the state of each agent process keyed by that process.
 */
package com.veldevel.ocp.executor.model.agent;

import java.util.Map;

import lombok.Data;

@Data
public class AgentStatus {
    private AgentState state;
    private Map<AgentProcess, AgentServiceStatus> services;
}

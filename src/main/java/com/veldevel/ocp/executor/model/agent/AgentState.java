/*
 * The two states reported for an agent and for each of its processes.
 */
package com.veldevel.ocp.executor.model.agent;

public enum AgentState {
    RUNNING,
    STOPPED
}

/*
 * The three agent processes, used as the keys of AgentStatus's per-service map.
 */
package com.veldevel.ocp.executor.model.agent;

public enum AgentProcess {
    OCP_AGENTD,
    OCP_MGRAGENTD,
    OCP_MONAGENTD
}

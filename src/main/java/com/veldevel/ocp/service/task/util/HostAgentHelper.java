package com.veldevel.ocp.service.task.util;

import com.veldevel.ocp.compute.agent.model.HostAgent;

import java.util.Objects;
import java.util.function.Function;

/**
 * The runtime ports recorded for a host's agent, as strings; null when unknown.
 */
public final class HostAgentHelper {

    private HostAgentHelper() {
    }

    public static String getMgrAgentRuntimePort(Long hostId) {
        return getPort(hostId, HostAgent::getMgrPort);
    }

    public static String getMonAgentRuntimePort(Long hostId) {
        return getPort(hostId, HostAgent::getMonPort);
    }

    private static String getPort(Long hostId, Function<HostAgent, Integer> port) {
        HostAgent agent = Beans.hostAgentService().getHostAgentByHostId(hostId);
        return agent == null ? null : Objects.toString(port.apply(agent), null);
    }
}

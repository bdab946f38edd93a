/*
 * Both public getters share one lookup: the host's agent record from the DAO manager, then one
 * port field selected by the passed getter.
 */
package com.veldevel.ocp.service.task.util;

import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentEntity;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.service.compute.HostAgentDaoManager;

import java.util.Objects;
import java.util.function.Function;

/**
 * The runtime ports recorded for a host's agent, as strings; null when unknown.
 */
public final class HostAgentHelper {

    private HostAgentHelper() {
    }

    public static String getMgrAgentRuntimePort(Long hostId) {
        return getPort(hostId, HostAgentEntity::getMgrPort);
    }

    public static String getMonAgentRuntimePort(Long hostId) {
        return getPort(hostId, HostAgentEntity::getMonPort);
    }

    private static String getPort(Long hostId, Function<HostAgentEntity, Integer> port) {
        HostAgentEntity agent = BeanUtils.getBean(HostAgentDaoManager.class).getHostAgentByHostId(hostId);
        // A missing agent or a null port both give null. Otherwise the Integer becomes its decimal
        // string, so 8089 gives "8089".
        return agent == null ? null : Objects.toString(port.apply(agent), null);
    }
}

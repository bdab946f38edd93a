package com.veldevel.ocp.core.constant.compute;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum HostAgentStatus {
    AVAILABLE(false),
    OFFLINE(false),
    INSTALLING(true),
    UNINSTALLING(true),
    UPGRADING(true),
    RESTARTING(true);

    // an install, uninstall, upgrade or restart is running on the agent
    private final boolean inOperation;
}

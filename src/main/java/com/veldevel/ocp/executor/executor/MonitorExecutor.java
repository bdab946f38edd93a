package com.veldevel.ocp.executor.executor;

import com.veldevel.ocp.executor.internal.connector.ConnectProperties;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Reaches the monitor agent on the monitor port; only built here, nothing is called on it yet.
 */
@Getter
@RequiredArgsConstructor
public class MonitorExecutor {
    private final ConnectProperties connectProperties;
}

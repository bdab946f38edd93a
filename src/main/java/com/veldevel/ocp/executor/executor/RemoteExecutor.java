package com.veldevel.ocp.executor.executor;

import com.veldevel.ocp.executor.internal.connector.ConnectProperties;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Holds the SSH and agent settings of a host; only built here, nothing is called on it yet.
 */
@Getter
@RequiredArgsConstructor
public class RemoteExecutor {
    private final ConnectProperties connectProperties;
}

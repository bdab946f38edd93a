package com.veldevel.ocp.executor.exception;

import com.veldevel.ocp.executor.internal.connector.ConnectProperties;

import lombok.Getter;

/**
 * The agent could not be reached; the cause keeps the socket error.
 */
@Getter
public class HttpConnectFailedException extends RuntimeException {
    private final ConnectProperties connectProperties;
    private final String apiPath;

    public HttpConnectFailedException(ConnectProperties connectProperties, String apiPath, Throwable cause) {
        super(String.format("connect to agent %s:%s%s failed: %s", connectProperties.getHostAddress(),
                connectProperties.getHttpPort(), apiPath, cause.getMessage()), cause);
        this.connectProperties = connectProperties;
        this.apiPath = apiPath;
    }
}

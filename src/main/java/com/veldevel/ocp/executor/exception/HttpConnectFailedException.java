package com.veldevel.ocp.executor.exception;

import com.veldevel.ocp.executor.internal.connector.ConnectProperties;

/**
 * The agent could not be reached; the cause keeps the socket error.
 */
public class HttpConnectFailedException extends HttpRequestFailedException {

    public HttpConnectFailedException(ConnectProperties connectProperties, String apiPath, Throwable cause) {
        super(connectProperties, apiPath, null, String.format("connect to agent %s:%s%s failed: %s",
                connectProperties.getHostAddress(), connectProperties.getHttpPort(), apiPath, cause.getMessage()),
                cause);
    }
}

/*
 * Exception for a failed agent call, keeping the connection properties, the API path and, when the
 * agent answered, its parsed response. The public constructor derives the message from the
 * response; the protected one lets HttpConnectFailedException supply its own message and cause.
 */
package com.veldevel.ocp.executor.exception;

import com.veldevel.ocp.executor.internal.connector.ConnectProperties;
import com.veldevel.ocp.executor.model.response.AgentResponse;

import lombok.Getter;

/**
 * The agent answered with an error, or, as HttpConnectFailedException, could not be reached (no
 * response then).
 */
@Getter
public class HttpRequestFailedException extends RuntimeException {
    private final ConnectProperties connectProperties;
    private final String apiPath;
    /**
     * Null when the agent could not be reached.
     */
    private final AgentResponse<?> response;

    public HttpRequestFailedException(ConnectProperties connectProperties, String apiPath, AgentResponse<?> response) {
        // Needs a non-null response; when the response carries no error the message shows
        // error=null.
        this(connectProperties, apiPath, response, String.format("agent request %s:%s%s failed, status=%s, error=%s",
                connectProperties.getHostAddress(), connectProperties.getHttpPort(), apiPath, response.getStatus(),
                response.getError() == null ? null : response.getError().getMessage()), null);
    }

    protected HttpRequestFailedException(ConnectProperties connectProperties, String apiPath,
                                         AgentResponse<?> response, String message, Throwable cause) {
        super(message, cause);
        this.connectProperties = connectProperties;
        this.apiPath = apiPath;
        this.response = response;
    }
}

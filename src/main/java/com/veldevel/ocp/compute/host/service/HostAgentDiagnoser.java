/*
 * Turns an exception from an agent connection attempt into a HostAgentConnectDiagnosis. diagnose
 * first gathers, in ExceptionContext, the root cause message plus whatever connect properties and
 * agent response an HttpRequestFailedException in the cause chain carries. It then copies those
 * into the builder and adds a possible reason chosen from the HTTP status or the message text.
 */
package com.veldevel.ocp.compute.host.service;

import com.veldevel.ocp.compute.host.model.HostAgentConnectDiagnosis;
import com.veldevel.ocp.executor.exception.HttpRequestFailedException;
import com.veldevel.ocp.executor.internal.connector.ConnectProperties;
import com.veldevel.ocp.executor.model.response.AgentResponse;

import jakarta.annotation.Nullable;

import java.util.Optional;

import javax.ws.rs.core.Response;

import lombok.Data;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class HostAgentDiagnoser {

    @Data
    private static class ExceptionContext {
        Exception exception;
        Throwable rootCause;
        @Nullable
        String message;
        @Nullable
        ConnectProperties connectProperties;
        @Nullable
        AgentResponse<?> agentResponse;
        @Nullable
        Response.Status status;

        /**
         * The message comes from the root cause and the status from the agent response; either
         * stays null when its source is missing.
         */
        public ExceptionContext(Exception exception) {
            this.exception = exception;
            this.rootCause = ExceptionUtils.getRootCause(exception);
            if (rootCause != null) {
                this.message = rootCause.getMessage();
            }
            findConnectProperties(exception);
            findAgentResponse(exception);
            if (agentResponse != null) {
                this.status = agentResponse.getStatus();
            }
        }

        /**
         * Walks the whole cause chain without stopping at a match, so when several
         * HttpRequestFailedException links exist, the deepest one's properties win.
         */
        private void findConnectProperties(Throwable e) {
            while (e != null) {
                if (e instanceof HttpRequestFailedException) {
                    this.connectProperties = ((HttpRequestFailedException) e).getConnectProperties();
                }
                e = e.getCause();
            }
        }

        /**
         * Same walk as above, so the response, and with it the status, also comes from the deepest
         * HttpRequestFailedException.
         */
        private void findAgentResponse(Throwable e) {
            while (e != null) {
                if (e instanceof HttpRequestFailedException) {
                    this.agentResponse = ((HttpRequestFailedException) e).getResponse();
                }
                e = e.getCause();
            }
        }
    }

    public static HostAgentConnectDiagnosis diagnose(Exception exception) {
        HostAgentConnectDiagnosis.HostAgentConnectDiagnosisBuilder builder = HostAgentConnectDiagnosis.builder();
        ExceptionContext context = new ExceptionContext(exception);
        builder.connectProperties(context.getConnectProperties());
        builder.status(context.getStatus());
        builder.errorMessage(context.getMessage());
        // When nothing matches, no possible reason is set on the builder.
        findPossibleReason(context).ifPresent(builder::possibleReason);
        return builder.build();
    }

    /**
     * Checks run in order and the first hit wins: a 401 status, then the substrings auth failed
     * for user, Connection refused and connect timed out in the root cause message. For example, a
     * null status with the message Connection refused yields NO_SERVER.
     */
    private static Optional<HostAgentConnectDiagnosis.PossibleReason> findPossibleReason(ExceptionContext context) {
        Response.Status status = context.getStatus();
        if (status == Response.Status.UNAUTHORIZED) {
            return Optional.of(HostAgentConnectDiagnosis.PossibleReason.AUTH_FAILED);
        }
        String message = context.getMessage();
        if (message != null && message.contains("auth failed for user")) {
            return Optional.of(HostAgentConnectDiagnosis.PossibleReason.AUTH_FAILED);
        }
        if (message != null && message.contains("Connection refused")) {
            return Optional.of(HostAgentConnectDiagnosis.PossibleReason.NO_SERVER);
        }
        if (message != null && message.contains("connect timed out")) {
            return Optional.of(HostAgentConnectDiagnosis.PossibleReason.NO_NETWORK);
        }
        return Optional.empty();
    }

}

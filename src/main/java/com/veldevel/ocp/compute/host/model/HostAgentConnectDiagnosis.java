/*
 * Diagnosis of a failed agent connection, built with the Lombok builder and read through the
 * ExceptionDiagnosis methods. Every instance reports type HOST_AGENT_CONNECT and error code
 * AGENT_OPERATION_FAILED, with errorMessage as the only error argument. The message keys come from
 * possibleReason.
 */
package com.veldevel.ocp.compute.host.model;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.operation.status.ExceptionDiagnosis;
import com.veldevel.ocp.executor.internal.connector.ConnectProperties;

import javax.ws.rs.core.Response;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class HostAgentConnectDiagnosis implements ExceptionDiagnosis {

    /**
     * Prefix shared by the reason and action message keys; it ends with a dot so the reason slug
     * can follow directly.
     */
    private static final String KEY_PREFIX = "ocp.ops.status-analysis.exception.host-agent-connect.";

    private ConnectProperties connectProperties;
    private Response.Status status;
    private String errorMessage;
    /**
     * Left null when the cause is unknown, which selects the unknown keys below.
     */
    private PossibleReason possibleReason;

    public enum PossibleReason {
        NO_SERVER,
        NO_NETWORK,
        AUTH_FAILED
    }

    @Override
    public String getType() {
        return "HOST_AGENT_CONNECT";
    }

    @Override
    public ErrorCodes getErrorCode() {
        return ErrorCodes.AGENT_OPERATION_FAILED;
    }

    @Override
    public Object[] getArgs() {
        return new Object[]{errorMessage};
    }

    @Override
    public ExceptionDiagnosisMessage getDiagnosisMessage() {
        // NO_SERVER -> "no-server", no reason -> "unknown"
        String reason = possibleReason == null ? "unknown" : possibleReason.name().toLowerCase().replace('_', '-');
        // Example: AUTH_FAILED gives keys with auth-failed.reason and auth-failed.action after the
        // prefix. The host address argument becomes null when connectProperties is missing, and
        // errorMessage is the second argument.
        return ExceptionDiagnosisMessage.builder()
                .reasonKey(KEY_PREFIX + reason + ".reason")
                .reasonArgs(new Object[]{
                        connectProperties == null ? null : connectProperties.getHostAddress(),
                        errorMessage
                })
                .actionKey(KEY_PREFIX + reason + ".action")
                .build();
    }

}

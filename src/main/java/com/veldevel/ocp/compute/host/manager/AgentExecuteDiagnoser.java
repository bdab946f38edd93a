/*
 * Turns a failed agent HTTP request into an AGENT_EXECUTE_FAILED diagnosis. diagnose picks the
 * outermost HttpRequestFailedException that is not a connect failure, and ExecuteInfo copies its
 * connect properties, API path and agent response. AgentExecuteDiagnosis exposes that snapshot as
 * the AGENT_OPERATION_FAILED error code, its argument, and the reason and action message keys.
 */
package com.veldevel.ocp.compute.host.manager;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.operation.status.ExceptionDiagnoser;
import com.veldevel.ocp.core.operation.status.ExceptionDiagnosis;
import com.veldevel.ocp.executor.exception.HttpConnectFailedException;
import com.veldevel.ocp.executor.exception.HttpRequestFailedException;
import com.veldevel.ocp.executor.internal.connector.ConnectProperties;
import com.veldevel.ocp.executor.model.response.AgentError;
import com.veldevel.ocp.executor.model.response.AgentResponse;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Value;

import org.apache.commons.lang3.Validate;

public class AgentExecuteDiagnoser implements ExceptionDiagnoser {


    @Override
    public Class<? extends Exception> getMainExceptionClass() {
        return HttpRequestFailedException.class;
    }

    @Override
    public Optional<AgentExecuteDiagnosis> diagnose(Throwable exception) {
        Validate.notNull(exception, "exception is null");

        Optional<HttpRequestFailedException> optionalMainException =
                findMainException(exception);
        // Any HttpRequestFailedException in the cause chain but a failed connect, which the connect
        // diagnosers explain, yields a diagnosis. There is no message filter.
        return optionalMainException.map(AgentExecuteDiagnoser::diagnoseMain);
    }

    /**
     * Returns the outermost matching exception, walking causes from the top past a failed connect.
     */
    private static Optional<HttpRequestFailedException> findMainException(Throwable e) {
        while (e != null) {
            // The instanceof exclusion skips connect failures but keeps walking, so a request
            // failure wrapped around or beneath one is still found.
            if (e instanceof HttpRequestFailedException && !(e instanceof HttpConnectFailedException)) {
                return Optional.of((HttpRequestFailedException) e);
            }
            e = e.getCause();
        }
        return Optional.empty();
    }

    private static AgentExecuteDiagnosis diagnoseMain(HttpRequestFailedException mainException) {
        ExecuteInfo executeInfo = ExecuteInfo.fromHttpRequestFailedException(mainException);
        return new AgentExecuteDiagnosis(executeInfo);
    }

    @Value
    @Builder
    public static class ExecuteInfo {
        ConnectProperties connectProperties;
        String apiPath;
        AgentResponse<?> response;

        /**
         * Copies the three values as the exception holds them; the response may be null, which
         * errorMessage tolerates.
         */
        public static ExecuteInfo fromHttpRequestFailedException(HttpRequestFailedException e) {
            return builder()
                    .connectProperties(e.getConnectProperties())
                    .apiPath(e.getApiPath())
                    .response(e.getResponse()).build();
        }
    }

    @Getter
    @AllArgsConstructor
    public static class AgentExecuteDiagnosis implements ExceptionDiagnosis {
        /**
         * Holds the snapshot the message methods read; getDiagnosisMessage dereferences its
         * connect properties without a null check, so they must be present.
         */
        private ExecuteInfo executeInfo;

        @Override
        public String getType() {
            // A fixed type tag, the same for every instance.
            return "AGENT_EXECUTE_FAILED";
        }

        @Override
        public ErrorCodes getErrorCode() {
            return ErrorCodes.AGENT_OPERATION_FAILED;
        }

        @Override
        public Object[] getArgs() {
            // The error message is the only argument of AGENT_OPERATION_FAILED.
            return new Object[]{errorMessage()};
        }

        @Override
        public ExceptionDiagnosisMessage getDiagnosisMessage() {
            // The reason arguments are the host address, the API path and the agent error message,
            // in that order; the error message may be null.
            return ExceptionDiagnosisMessage.builder()
                    .reasonKey("ocp.ops.status-analysis.exception.agent-execute-failed.common.reason")
                    .reasonArgs(new Object[]{
                            executeInfo.getConnectProperties().getHostAddress(),
                            executeInfo.getApiPath(),
                            errorMessage()
                    })
                    .actionKey("ocp.ops.status-analysis.exception.agent-execute-failed.common.action")
                    .build();
        }

        /**
         * The agent's error message, or null when the response or its error is absent.
         */
        private String errorMessage() {
            // For example, a response whose error is null maps to null rather than throwing, and
            // so does a missing response.
            return Optional.ofNullable(executeInfo.getResponse()).map(AgentResponse::getError)
                    .map(AgentError::getMessage).orElse(null);
        }
    }


}

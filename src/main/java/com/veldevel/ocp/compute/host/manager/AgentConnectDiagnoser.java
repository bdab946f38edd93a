/*
 * Explains a failed agent connection: diagnose finds the first HttpConnectFailedException in the
 * cause chain, and diagnoseMain reads the message of its root cause. findPossibleReason classifies
 * that message. A diagnosis with the connect properties, raw message and reason is returned only
 * when a known phrase matches; otherwise the result is empty.
 */
package com.veldevel.ocp.compute.host.manager;

import com.veldevel.ocp.compute.host.model.HostAgentConnectDiagnosis;
import com.veldevel.ocp.core.operation.status.ExceptionDiagnoser;
import com.veldevel.ocp.executor.exception.HttpConnectFailedException;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class AgentConnectDiagnoser implements ExceptionDiagnoser {
    @Override
    public Class<? extends Exception> getMainExceptionClass() {
        return HttpConnectFailedException.class;
    }

    @Override
    public Optional<HostAgentConnectDiagnosis> diagnose(Throwable exception) {
        Validate.notNull(exception, "exception is null");

        Optional<HttpConnectFailedException> optionalMainException = findMainException(exception);
        return optionalMainException.flatMap(AgentConnectDiagnoser::diagnoseMain);
    }

    private static Optional<HttpConnectFailedException> findMainException(Throwable e) {
        // Walks from the given throwable inward, so the outermost connect failure wins when
        // several are nested.
        while (e != null) {
            if (e instanceof HttpConnectFailedException) {
                return Optional.of((HttpConnectFailedException) e);
            }
            e = e.getCause();
        }
        return Optional.empty();
    }

    private static Optional<HostAgentConnectDiagnosis> diagnoseMain(HttpConnectFailedException mainException) {
        HostAgentConnectDiagnosis.HostAgentConnectDiagnosisBuilder builder = HostAgentConnectDiagnosis.builder()
                .connectProperties(mainException.getConnectProperties());

        Throwable rootCause = ExceptionUtils.getRootCause(mainException);
        String message = rootCause.getMessage();
        builder.errorMessage(message);
        // An unrecognised message drops the whole diagnosis, even though the builder already holds
        // the message.
        return findPossibleReason(message).map(possibleReason -> builder
                .possibleReason(possibleReason).build());
    }

    private static Optional<HostAgentConnectDiagnosis.PossibleReason> findPossibleReason(String message) {
        // Matching is case-sensitive and refusal is tested first, so a message with both refusal
        // and timeout text yields NO_SERVER; a null message yields empty.
        if (message != null && message.contains("Connection refused")) {
            return Optional.of(HostAgentConnectDiagnosis.PossibleReason.NO_SERVER);
        } else if (message != null
                && StringUtils.containsAny(message, "connect timed out", "Read timed out")) {
            return Optional.of(HostAgentConnectDiagnosis.PossibleReason.NO_NETWORK);
        }
        return Optional.empty();
    }

}

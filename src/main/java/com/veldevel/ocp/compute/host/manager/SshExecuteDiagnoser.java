/*
 * Turns a failed SSH command, found anywhere in an exception's cause chain, into a diagnosis for
 * status analysis that carries the host address, command and response. diagnose walks the chain,
 * copies the failure's details into an ExecuteInfo and wraps it in an SshExecuteDiagnosis. That
 * diagnosis supplies the error code, its arguments and the message keys.
 */
package com.veldevel.ocp.compute.host.manager;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.operation.status.ExceptionDiagnoser;
import com.veldevel.ocp.core.operation.status.ExceptionDiagnosis;
import com.veldevel.ocp.executor.exception.SshCommandFailedException;
import com.veldevel.ocp.executor.internal.connector.ConnectProperties;
import com.veldevel.ocp.executor.model.response.SshResponse;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Value;

import org.apache.commons.lang3.Validate;

/**
 * @see com.veldevel.ocp.executor.exception.SshCommandFailedException
 */
public class SshExecuteDiagnoser implements ExceptionDiagnoser {

    @Override
    public Class<? extends Exception> getMainExceptionClass() {
        return SshCommandFailedException.class;
    }

    @Override
    public Optional<SshExecuteDiagnosis> diagnose(Throwable exception) {
        // A null exception throws NullPointerException with this message instead of returning
        // empty.
        Validate.notNull(exception, "exception is null");
        Optional<SshCommandFailedException> mainException = findMainException(exception);
        // Returns empty when the chain has no SSH command failure; otherwise the failure that was
        // found is diagnosed.
        return mainException.map(SshExecuteDiagnoser::diagnoseMain);
    }

    private static Optional<SshCommandFailedException> findMainException(Throwable e) {
        // Checks the exception itself first, then each cause in turn, and returns the outermost
        // SshCommandFailedException; the result is empty when none is in the chain.
        while (e != null) {
            if (e instanceof SshCommandFailedException) {
                return Optional.of((SshCommandFailedException) e);
            }
            e = e.getCause();
        }
        return Optional.empty();
    }

    private static SshExecuteDiagnosis diagnoseMain(SshCommandFailedException mainException) {
        ExecuteInfo executeInfo = ExecuteInfo.fromSshCommandFailedException(mainException);
        return new SshExecuteDiagnosis(executeInfo);
    }

    @Getter
    @AllArgsConstructor
    public static class SshExecuteDiagnosis implements ExceptionDiagnosis {

        /**
         * Upper bound, in characters, on the error text that getArgs returns.
         */
        private static final int MAX_ERROR_LENGTH = 10000;

        private ExecuteInfo executeInfo;

        @Override
        public String getType() {
            return "SSH_EXECUTE_FAILED";
        }

        @Override
        public ErrorCodes getErrorCode() {
            return ErrorCodes.SSH_EXECUTE_FAILED;
        }

        @Override
        public Object[] getArgs() {
            String err = executeInfo.getResponse().getErr();
            // Error output longer than the bound is cut to its first 10000 characters, so 12000
            // characters of stderr become 10000.
            if (err.length() > MAX_ERROR_LENGTH) {
                err = err.substring(0, MAX_ERROR_LENGTH);
            }
            return new Object[] { err };
        }

        @Override
        public ExceptionDiagnosisMessage getDiagnosisMessage() {
            // The reason arguments are, in order, host address, command, exit status and error
            // output.
            return ExceptionDiagnosisMessage.builder()
                    .reasonKey("ocp.ops.status-analysis.exception.ssh-execute-failed.common.reason")
                    .reasonArgs(new Object[] {
                            executeInfo.getConnectProperties().getHostAddress(),
                            executeInfo.getCommand(),
                            executeInfo.getResponse().getExitStatus(),
                            executeInfo.getResponse().getErr(),
                    })
                    .actionKey("ocp.ops.status-analysis.exception.ssh-execute-failed.common.action")
                    .build();
        }
    }

    /**
     * Immutable holder built through the generated builder; fromSshCommandFailedException copies
     * the connection properties, command and response from the exception.
     */
    @Value
    @Builder
    public static class ExecuteInfo {

        private ConnectProperties connectProperties;
        private String command;
        private SshResponse response;

        public static ExecuteInfo fromSshCommandFailedException(SshCommandFailedException e) {
            return ExecuteInfo.builder()
                    .connectProperties(e.getConnectProperties())
                    .command(e.getCommand())
                    .response(e.getResponse())
                    .build();
        }

    }


}

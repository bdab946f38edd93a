package com.veldevel.ocp.compute.host.service;

import com.veldevel.ocp.compute.host.model.HostSshConnectDiagnosis;
import com.veldevel.ocp.executor.exception.SshCommandFailedException;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Turns an exception from an SSH probe into a diagnosis with the root message and, when a command
 * ran and failed, its connection settings, command and exit status.
 */
public class HostSshDiagnoser {

    public static HostSshConnectDiagnosis diagnose(Exception exception) {
        HostSshConnectDiagnosis.HostSshConnectDiagnosisBuilder builder = HostSshConnectDiagnosis.builder();
        Throwable rootCause = ExceptionUtils.getRootCause(exception);
        builder.errorMessage(rootCause == null ? exception.getMessage() : rootCause.getMessage());
        int index = ExceptionUtils.indexOfThrowable(exception, SshCommandFailedException.class);
        if (index >= 0) {
            SshCommandFailedException failed =
                    (SshCommandFailedException) ExceptionUtils.getThrowableList(exception).get(index);
            builder.connectProperties(failed.getConnectProperties())
                    .command(failed.getCommand())
                    .exitStatus(failed.getResponse().getExitStatus());
        }
        return builder.build();
    }

}

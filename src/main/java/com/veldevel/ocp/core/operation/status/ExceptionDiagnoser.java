package com.veldevel.ocp.core.operation.status;

import java.util.Optional;

public interface ExceptionDiagnoser {

    Class<? extends Exception> getMainExceptionClass();

    /**
     * Empty when the main exception is not in the cause chain of the given one.
     */
    Optional<? extends ExceptionDiagnosis> diagnose(Throwable exception);

}

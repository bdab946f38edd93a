package com.veldevel.ocp.core.operation.status;

import com.veldevel.ocp.core.i18n.ErrorCodes;

import lombok.Builder;
import lombok.Getter;

public interface ExceptionDiagnosis {

    String getType();

    ErrorCodes getErrorCode();

    /**
     * Arguments of the error code's message.
     */
    Object[] getArgs();

    ExceptionDiagnosisMessage getDiagnosisMessage();

    /**
     * reasonKey and actionKey are message keys; reasonArgs fill the reason's placeholders in order.
     */
    @Getter
    @Builder
    class ExceptionDiagnosisMessage {
        private String reasonKey;
        private Object[] reasonArgs;
        private String actionKey;
    }

}

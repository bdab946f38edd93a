package com.veldevel.ocp.core.exception;

import com.veldevel.ocp.core.i18n.ErrorCodes;

import java.util.Arrays;

import lombok.Getter;

@Getter
public class OcpException extends RuntimeException {
    private final ErrorCodes errorCode;
    private final Object[] args;

    /**
     * The message is the error code's text formatted with the args; a Throwable among the args becomes
     * the cause.
     */
    public OcpException(ErrorCodes errorCode, Object... args) {
        super(errorCode.format(args), (Throwable) Arrays.stream(args).filter(Throwable.class::isInstance)
                .findFirst().orElse(null));
        this.errorCode = errorCode;
        this.args = args;
    }
}

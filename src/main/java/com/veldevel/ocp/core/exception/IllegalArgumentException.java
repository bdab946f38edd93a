/*
 * Project exception built from an error code and format args; in this package it shadows
 * java.lang.IllegalArgumentException.
 */
package com.veldevel.ocp.core.exception;

import com.veldevel.ocp.core.i18n.ErrorCodes;

public class IllegalArgumentException extends OcpException {
    public IllegalArgumentException(ErrorCodes errorCode, Object... args) {
        super(errorCode, args);
    }
}

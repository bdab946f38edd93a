/*
 * Guard helpers that turn a false condition into one of the project's exceptions, carrying an
 * ErrorCodes value and its message arguments; a true condition returns with no effect.
 * newException builds an exception of a given subclass by reflection, and the throwException
 * variants throw unconditionally.
 */
package com.veldevel.ocp.core.util;

import static com.veldevel.ocp.core.i18n.ErrorCodes.COMMON_NOT_FOUND;
import static com.veldevel.ocp.core.i18n.ErrorCodes.COMMON_UNEXPECTED;

import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;

/**
 * Each check throws when its condition is false.
 */
public class ExceptionUtils {

    /**
     * Throws the project's IllegalArgumentException from core.exception, not the java.lang one.
     */
    public static void illegalArgs(boolean condition, ErrorCodes code, Object... args) {
        if (!condition) {
            throw new IllegalArgumentException(code, args);
        }
    }

    /**
     * Uses COMMON_NOT_FOUND with the resource type and id as its two arguments.
     */
    public static void notFound(boolean condition, String resourceType, Object id) {
        notFound(condition, COMMON_NOT_FOUND, resourceType, id);
    }

    public static void notFound(boolean condition, ErrorCodes code, Object... args) {
        if (!condition) {
            throw new NotFoundException(code, args);
        }
    }

    public static void unExpected(boolean condition, ErrorCodes code, Object... args) {
        if (!condition) {
            throw new UnexpectedException(code, args);
        }
    }

    /**
     * Wraps the message as the single argument of COMMON_UNEXPECTED.
     */
    public static void unExpected(boolean condition, String message) {
        unExpected(condition, COMMON_UNEXPECTED, message);
    }

    /**
     * Behaves exactly like illegalArgs.
     */
    public static void require(boolean condition, ErrorCodes code, Object... args) {
        illegalArgs(condition, code, args);
    }

    /**
     * Creates (does not throw) an exception of the given type through its (ErrorCodes, Object...)
     * constructor.
     */
    public static <T extends OcpException> T newException(Class<T> type, ErrorCodes code, Object... args) {
        try {
            // getConstructor sees only public constructors; a varargs constructor is looked up as
            // Object[].class, and args is passed as that one array element.
            return type.getConstructor(ErrorCodes.class, Object[].class).newInstance(code, args);
        } catch (ReflectiveOperationException e) {
            // A missing constructor or one that throws ends as java.lang.IllegalStateException,
            // keeping the cause.
            throw new IllegalStateException("Cannot create " + type.getName(), e);
        }
    }

    public static void throwException(Class<? extends OcpException> type, ErrorCodes code, Object... args) {
        // If construction fails, the IllegalStateException from newException propagates instead of
        // the requested type.
        throw newException(type, code, args);
    }

    public static void throwException(ErrorCodes code, Object... args) {
        throw new OcpException(code, args);
    }
}

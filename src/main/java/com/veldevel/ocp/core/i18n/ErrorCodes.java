package com.veldevel.ocp.core.i18n;

import com.veldevel.ocp.core.exception.OcpException;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Texts are in messages.properties, keyed by the constant name.
 */
public enum ErrorCodes {
    AGENT_OPERATION_FAILED,
    AGENT_SHELL_EXECUTE_INCOMPATIBLE,
    COMMON_DUPLICATED_RESOURCE_NOT_ALLOWED,
    COMMON_ILLEGAL_ARGUMENT,
    COMMON_NOT_FOUND,
    COMMON_UNEXPECTED,
    COMPUTE_HOST_AGENT_CREDENTIAL_NOT_FOUND,
    COMPUTE_HOST_AGENT_STATUS_NOT_VALID,
    COMPUTE_HOST_BATCH_TEST_DIR_FAILED,
    COMPUTE_HOST_CHANGE_IDC_NOT_ALLOW,
    COMPUTE_HOST_COMMAND_NOT_EXIST,
    COMPUTE_HOST_DISK_SPACE_PERCENTAGE_NOT_ENOUGH,
    COMPUTE_HOST_DISK_SPACE_SIZE_NOT_ENOUGH,
    COMPUTE_HOST_GET_CREDENTIAL_FAILED,
    COMPUTE_HOST_IO_BENCH_BELOW_STANDARD,
    COMPUTE_HOST_IP_NOT_FOUND,
    COMPUTE_HOST_IP_NOT_UNIQUE,
    COMPUTE_HOST_IP_PORT_NOT_FOUND,
    COMPUTE_HOST_MULTIPLE_SERVICE_NOT_SUPPORTED_ON_CONTAINER,
    COMPUTE_HOST_PATH_INVALID,
    COMPUTE_HOST_SAME_IP_PORT_ALREADY_EXISTS,
    COMPUTE_HOST_SAME_SERVICE_NOT_SUPPORTED,
    COMPUTE_HOST_SSH_FAILED,
    COMPUTE_HOST_STATUS_IN_USE,
    COMPUTE_HOST_STATUS_NOT_VALID,
    COMPUTE_HOST_TEST_CONNECTION_FAILED,
    COMPUTE_HOST_USER_NOT_EXIST,
    COMPUTE_HOST_VPC_ID_AND_IP_NOT_UNIQUE,
    COMPUTE_PARENT_HAS_SUB_RESOURCES,
    IAM_CREDENTIAL_NOT_FOUND,
    PROFILE_CREDENTIAL_VALIDATE_FAILED,
    SSH_EXECUTE_FAILED;

    private static final int MAX_ARGS = 5;

    public OcpException exception(Object... args) {
        return new OcpException(this, args);
    }

    /**
     * The text in the default locale, without Spring (used for exception messages).
     */
    public String format(Object... args) {
        return MessageFormat.format(ResourceBundle.getBundle("messages").getString(name()), plain(args)).trim();
    }

    /**
     * Some codes are given fewer args by some callers: missing trailing args become "" (callers trim the
     * text). Numbers are shown without grouping (ids, ports), classes by their simple name.
     */
    static Object[] plain(Object... args) {
        int n = args == null ? 0 : args.length;
        Object[] result = new Object[Math.max(MAX_ARGS, n)];
        for (int i = 0; i < result.length; i++) {
            Object arg = i < n ? args[i] : "";
            result[i] = arg instanceof Number ? arg.toString() : arg instanceof Class<?> c ? c.getSimpleName() : arg;
        }
        return result;
    }
}

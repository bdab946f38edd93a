/*
 * Kinds of service that can run on a host, with a case-insensitive parser from strings.
 */
package com.veldevel.ocp.core.constant.compute;

import static com.veldevel.ocp.core.i18n.ErrorCodes.COMMON_ILLEGAL_ARGUMENT;

import com.veldevel.ocp.core.exception.IllegalArgumentException;

import java.util.Arrays;

public enum HostServiceType {
    OB_CLUSTER,
    OB_PROXY,
    BINLOG_SERVICE,
    LOG_SERVICE,
    ARBITRATION,
    BACKUP_AGENT,
    RESTORE_AGENT,
    BACKUP_RESTORE_AGENT;

    /**
     * The constant of that name, case-insensitive ("ob_cluster" gives OB_CLUSTER).
     */
    public static HostServiceType fromValue(String value) {
        // Scans the constants in declaration order. A null or unknown value matches none, because
        // equalsIgnoreCase(null) is false, and throws the project's IllegalArgumentException
        // naming serviceType.
        return Arrays.stream(values()).filter(type -> type.name().equalsIgnoreCase(value)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException(COMMON_ILLEGAL_ARGUMENT, "serviceType"));
    }
}

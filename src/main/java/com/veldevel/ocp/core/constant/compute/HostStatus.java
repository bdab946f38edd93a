/*
 * Possible states of a host, from NEW through DELETING.
 */
package com.veldevel.ocp.core.constant.compute;

public enum HostStatus {
    NEW,
    AVAILABLE,
    ONLINE,
    OFFLINE,
    SHUTDOWN,
    DELETING
}

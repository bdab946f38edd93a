/*
 * Scopes an alarm target can have, as set in AlarmTarget's scope.
 */
package com.veldevel.ocp.alarm.model;

public enum OcpAlarmScope {
    HOST,
    HOSTLOG,
    BACKUP,
    ARBITRATION,
    ARBITRATION_LOG
}

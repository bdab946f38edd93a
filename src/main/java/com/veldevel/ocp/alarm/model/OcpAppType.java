/*
 * Application types an alarm target belongs to, as set in AlarmTarget.
 */
package com.veldevel.ocp.alarm.model;

public enum OcpAppType {
    OCP,
    LOG,
    OCEANBASE
}

/*
 * The two states a log service server is stored with.
 */
package com.veldevel.ocp.core.metadb.repo.logservice.enums;

public enum LogServiceServerStatus {
    RUNNING,
    STOPPED
}

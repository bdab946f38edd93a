/*
 * Kinds of object whose status transitions are recorded; hosts only.
 */
package com.veldevel.ocp.core.metadb.repo.operation;

public enum OpsObjectType {
    HOST
}

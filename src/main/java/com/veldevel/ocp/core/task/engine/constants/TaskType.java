/*
 * The task kinds; TaskInstanceManager sets MANUAL on every task it submits.
 */
package com.veldevel.ocp.core.task.engine.constants;

public enum TaskType {
    MANUAL
}

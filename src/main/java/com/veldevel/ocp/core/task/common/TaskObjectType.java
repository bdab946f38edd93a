/*
 * The kinds of object a task tag can point at; HOST is the one kind.
 */
package com.veldevel.ocp.core.task.common;

public enum TaskObjectType {
    HOST
}

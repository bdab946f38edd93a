package com.veldevel.ocp.core.task.runtime;

import lombok.Getter;

/**
 * A step of a template. With a list key, the step runs once per value of that context list.
 */
@Getter
public class Node {
    private final Task task;
    private final String listKey;

    public Node(Task task) {
        this(task, null);
    }

    Node(Task task, String listKey) {
        this.task = task;
        this.listKey = listKey;
    }
}

package com.veldevel.ocp.core.task.runtime;

import java.util.ArrayList;
import java.util.List;

public class TemplateBuilder {
    private final List<Node> nodes = new ArrayList<>();
    private String name;

    public TemplateBuilder name(String name) {
        this.name = name;
        return this;
    }

    public TemplateBuilder andThen(Node node) {
        nodes.add(node);
        return this;
    }

    public TemplateBuilder andThen(Task task) {
        return andThen(new Node(task));
    }

    /** One subtask per value of the context list listContextKey, each with HOST_ID set to its value. */
    public TemplateBuilder andThen(Task task, String listContextKey) {
        return andThen(new Node(task, listContextKey));
    }

    public Template build() {
        return new Template(name, List.copyOf(nodes));
    }
}

/*
 * Named, ordered node list; TemplateBuilder.build hands in an unmodifiable copy.
 */
package com.veldevel.ocp.core.task.runtime;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class Template {
    private final String name;
    private final List<Node> nodes;
}

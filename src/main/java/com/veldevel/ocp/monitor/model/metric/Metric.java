/*
 * Immutable pair of a metric name and its label map, from which MetricLine samples can be built.
 */
package com.veldevel.ocp.monitor.model.metric;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class Metric {
    private final String name;
    private final Map<String, String> labels;
}

package com.veldevel.ocp.monitor.model.metric;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One sample of a metric; the timestamp is in epoch seconds.
 */
@Getter
@AllArgsConstructor
public class MetricLine {
    private final String name;
    private final Map<String, String> labels;
    private final double value;
    private final long timestamp;

    public MetricLine(Metric metric, double value, long timestamp) {
        this(metric.getName(), metric.getLabels(), value, timestamp);
    }
}

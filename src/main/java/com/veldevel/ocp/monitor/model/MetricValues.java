package com.veldevel.ocp.monitor.model;

import java.util.HashMap;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One data point: metric name to value, at the timestamp (epoch seconds).
 */
@Getter
@AllArgsConstructor
public class MetricValues extends HashMap<String, Object> {
    private final long timestamp;
}

package com.veldevel.ocp.monitor.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

/**
 * One series group: its entries are the group-by label values, data its points in time order.
 */
@Getter
public class TopMetricValues extends HashMap<String, Object> {
    private final List<MetricValues> data;

    public TopMetricValues(Map<String, String> labels, List<MetricValues> data) {
        super(labels);
        this.data = data;
    }
}

package com.veldevel.ocp.monitor;

import com.veldevel.ocp.monitor.model.MetricValues;
import com.veldevel.ocp.monitor.model.TopMetricValues;
import com.veldevel.ocp.monitor.model.metric.MetricLine;
import com.veldevel.ocp.monitor.param.MetricQueryParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Answers metric queries from the lines kept by MetricPublishService.
 */
@Service
@RequiredArgsConstructor
public class MetricService {

    private final MetricPublishService metricPublishService;

    /**
     * The lines of the named metrics that carry every label of the filter and lie in the time
     * range, grouped by the group-by labels; in each group the values of one (interval-aligned)
     * timestamp form one data point.
     */
    public List<TopMetricValues> queryMetricsWithLabel(MetricQueryParams params) {
        long start = params.getStartTime().toEpochSecond();
        long end = params.getEndTime().toEpochSecond();
        long interval = params.getInterval();
        Map<Map<String, String>, TreeMap<Long, MetricValues>> groups = new LinkedHashMap<>();
        for (MetricLine line : metricPublishService.getLines()) {
            if (!params.getMetrics().contains(line.getName()) || line.getTimestamp() < start
                    || line.getTimestamp() > end
                    || !line.getLabels().entrySet().containsAll(params.getLabels().entrySet())) {
                continue;
            }
            Map<String, String> group = new HashMap<>();
            params.getGroupByLabels().forEach(label -> group.put(label, line.getLabels().get(label)));
            long timestamp = line.getTimestamp() - line.getTimestamp() % interval;
            groups.computeIfAbsent(group, g -> new TreeMap<>())
                    .computeIfAbsent(timestamp, MetricValues::new)
                    .put(line.getName(), line.getValue());
        }
        List<TopMetricValues> result = new ArrayList<>();
        groups.forEach((group, points) -> result.add(new TopMetricValues(group, new ArrayList<>(points.values()))));
        return result;
    }

}

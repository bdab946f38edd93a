/*
 * Query settings for metric lookups. fromQueryStringParams copies this object through its builder.
 * It then fills in the metric names, the group-by labels and the label filter by parsing the
 * comma-separated strings of a MetricQueryStringParams.
 */
package com.veldevel.ocp.monitor.param;

import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

/**
 * interval is the step in seconds the samples are aligned to.
 */
@Getter
@Builder(toBuilder = true)
public class MetricQueryParams {
    private OffsetDateTime startTime;
    private OffsetDateTime endTime;
    private Long interval;
    private Long minStep;
    private List<String> metrics;
    private Map<String, String> labels;
    private List<String> groupByLabels;

    /**
     * Keeps the time range, interval and minStep of this instance and replaces only the three
     * parsed fields. A label entry without ':' maps its whole text to an empty value, so "zone"
     * gives {zone=""}. A label name that appears twice makes Collectors.toMap throw
     * IllegalStateException.
     */
    public MetricQueryParams fromQueryStringParams(MetricQueryStringParams params) {
        return toBuilder()
                .metrics(split(params.getMetricsStr()))
                .groupByLabels(split(params.getGroupByLabelsStr()))
                // a value may hold ':' itself (IPv6), so only the first one splits
                .labels(split(params.getLabelsStr()).stream()
                        .collect(Collectors.toMap(l -> StringUtils.substringBefore(l, ":"),
                                l -> StringUtils.substringAfter(l, ":"))))
                .build();
    }

    /**
     * A null string becomes empty and yields an empty list. StringUtils.split drops empty tokens,
     * so "a,,b" gives [a, b]. The returned list has a fixed size.
     */
    private static List<String> split(String str) {
        return Arrays.asList(StringUtils.split(StringUtils.defaultString(str), ','));
    }
}

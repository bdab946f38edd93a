package com.veldevel.ocp.monitor.param;

import lombok.Builder;
import lombok.Getter;

/**
 * metricsStr "m1,m2"; groupByLabelsStr "l1,l2"; labelsStr "l1:v1,l2:v2".
 */
@Getter
@Builder
public class MetricQueryStringParams {
    private String metricsStr;
    private String groupByLabelsStr;
    private String labelsStr;
}

package com.veldevel.ocp.alarm.helper;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class LabelHelper {

    /**
     * Cluster labels of an OB cluster service name "name:obClusterId"; e.g. "c1:1001" gives
     * ob_cluster_name=c1 and ob_cluster_id=1001. An empty name gives no label. The map is mutable.
     */
    public static Map<String, String> getOBLabelsFromServiceName(String serviceName) {
        Map<String, String> labels = new HashMap<>();
        if (StringUtils.isNotEmpty(serviceName)) {
            labels.put("ob_cluster_name", StringUtils.substringBefore(serviceName, ":"));
            if (serviceName.contains(":")) {
                labels.put("ob_cluster_id", StringUtils.substringAfter(serviceName, ":"));
            }
        }
        return labels;
    }

}

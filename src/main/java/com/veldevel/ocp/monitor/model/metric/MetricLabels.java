/*
 * Insertion-ordered label map; addLabel returns the same map, so labels can be added in a chain.
 */
package com.veldevel.ocp.monitor.model.metric;

import java.util.LinkedHashMap;

public class MetricLabels extends LinkedHashMap<String, String> {

    public MetricLabels addLabel(String name, String value) {
        put(name, value);
        return this;
    }

}

/*
 * Publishes host-level alarm metrics for agent process status, host availability and clock
 * difference. Each method builds labels starting with app=HOST and svr_ip, then appends the
 * caller's extra labels. It then sends one MetricLine through the metric publish service obtained
 * from Beans, stamped with the current time in whole seconds.
 */
package com.veldevel.ocp.compute.host.util;

import com.veldevel.ocp.executor.model.agent.AgentProcess;
import com.veldevel.ocp.executor.model.agent.AgentState;
import com.veldevel.ocp.monitor.model.metric.MetricLabels;
import com.veldevel.ocp.monitor.model.metric.MetricLine;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.Map;

public class AlarmMetricHelper {

    private static final String HOST_AGENT_PROCESS_STATUS_METRIC = "host_agent_process_status";
    private static final String HOST_AVAILABLE_METRIC = "host_available";
    private static final String HOST_CLOCK_DIFF_METRIC = "clock_diff_milliseconds";

    /**
     * Passes agentExistValue through unchanged. The process and process_status labels come from
     * the toString of the agent process and the state, so changing those string forms changes the
     * published label values.
     */
    public static void storeAgentStatusMetric(AgentProcess agentProcess, AgentState state, String hostIp,
            Map<String, String> extraLabels, double agentExistValue) {
        MetricLabels labels = new MetricLabels();
        labels.addLabel("app", "HOST")
                .addLabel("svr_ip", hostIp)
                .addLabel("process", agentProcess.toString())
                .addLabel("process_status", state.toString());
        // extraLabels must not be null, because forEach is called on it directly.
        extraLabels.forEach(labels::addLabel);
        // Dividing milliseconds by 1000 truncates to whole seconds, so 1234567890999 ms becomes
        // 1234567890.
        Beans.metricPublishService().publishSecond(new MetricLine(HOST_AGENT_PROCESS_STATUS_METRIC, labels,
                agentExistValue, System.currentTimeMillis() / 1000));
    }

    public static void storeHostStatusMetric(String hostIp, Map<String, String> extraLabels, boolean hostAvailable) {
        MetricLabels labels = new MetricLabels();
        labels.addLabel("app", "HOST").addLabel("svr_ip", hostIp);
        extraLabels.forEach(labels::addLabel);
        // Availability is published as 1 for true and 0 for false.
        Beans.metricPublishService().publishSecond(new MetricLine(HOST_AVAILABLE_METRIC, labels,
                hostAvailable ? 1d : 0d, System.currentTimeMillis() / 1000));

    }

    public static void storeHostClockDiffMetric(String hostIp, Map<String, String> extraLabels, double clockDiffMillis) {
        MetricLabels labels = new MetricLabels();
        labels.addLabel("app", "HOST").addLabel("svr_ip", hostIp);
        extraLabels.forEach(labels::addLabel);

        Beans.metricPublishService().publishSecond(new MetricLine(HOST_CLOCK_DIFF_METRIC, labels,
                clockDiffMillis, System.currentTimeMillis() / 1000));
    }
}

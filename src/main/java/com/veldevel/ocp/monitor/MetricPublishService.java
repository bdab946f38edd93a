package com.veldevel.ocp.monitor;

import com.veldevel.ocp.monitor.model.metric.MetricLine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.springframework.stereotype.Service;

/**
 * Keeps the published metric lines in memory.
 */
@Service
public class MetricPublishService {

    private final Collection<MetricLine> lines = new ConcurrentLinkedQueue<>();

    public void publishSecond(MetricLine line) {
        lines.add(line);
    }

    /**
     * The sample is kept at minute resolution: its timestamp is aligned to the start of its minute.
     */
    public void publishMinute(MetricLine line) {
        lines.add(new MetricLine(line.getName(), line.getLabels(), line.getValue(),
                line.getTimestamp() - line.getTimestamp() % 60));
    }

    public List<MetricLine> getLines() {
        return new ArrayList<>(lines);
    }

}

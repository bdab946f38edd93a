/*
 * Lists network interfaces by name, each with its link speed in megabits per second.
 */
package com.veldevel.ocp.executor.model.compute;

import java.util.List;

import lombok.Data;

@Data
public class HostNicSpeedInfoResult {
    private List<NicSpeedInfo> resultList;

    @Data
    public static class NicSpeedInfo {
        private String interfaceName;
        /**
         * Mb/s.
         */
        private Integer speed;
    }
}

/*
 * Read-only description of one alarm target instance: the hosts it covers and its arbitration
 * servers. The outer class and both nested classes are made with Lombok builders and expose
 * getters only, and each nested entry carries its own id alongside its host or server address.
 */
package com.veldevel.ocp.alarm.model;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class AlarmTargetInstance {
    private List<AlarmTargetHost> hosts;
    private List<Arbitration> arbitrations;

    @Getter
    @Builder
    public static class AlarmTargetHost {
        private Long id;
        private Long hostId;
        private String hostIp;
    }

    @Getter
    @Builder
    public static class Arbitration {
        private Long id;
        private String svrIp;
        private Integer svrPort;
    }
}

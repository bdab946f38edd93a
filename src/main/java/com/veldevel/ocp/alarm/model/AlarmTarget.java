/*
 * Read-only alarm target, built with a builder: an app type, a scope and the instances it covers,
 * as returned by AlarmTargetService providers.
 */
package com.veldevel.ocp.alarm.model;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class AlarmTarget {
    private OcpAppType appType;
    private OcpAlarmScope scope;
    private List<AlarmTargetInstance> includeTargets;
}

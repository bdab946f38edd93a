/*
 * Read-only pair of a host's IP and name, built with the Lombok builder and returned by
 * IHostAlarmWrapperService providers.
 */
package com.veldevel.ocp.alarm.model;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class AlarmHost {
    private String ip;
    private String name;
}

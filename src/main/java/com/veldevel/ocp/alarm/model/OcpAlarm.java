/*
 * Mutable alarm with a type and labels. Accessors are fluent and chained, e.g. new
 * OcpAlarm().alarmType(t).labels(l).
 */
package com.veldevel.ocp.alarm.model;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(fluent = true, chain = true)
public class OcpAlarm {
    private String alarmType;
    private OcpLabels labels;
}

/*
 * Holds alarms in a thread-safe list that only grows, and hands out copies of it.
 */
package com.veldevel.ocp.alarm;

import com.veldevel.ocp.alarm.model.OcpAlarm;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.stereotype.Service;

/**
 * Keeps the raised alarms in memory.
 */
@Service
public class OcpAlarmService {

    private final List<OcpAlarm> alarms = new CopyOnWriteArrayList<>();

    public void create(OcpAlarm alarm) {
        alarms.add(alarm);
    }

    public List<OcpAlarm> listAlarms() {
        // The copy is unmodifiable and fixed at call time, so alarms created later do not appear
        // in it.
        return List.copyOf(alarms);
    }

}

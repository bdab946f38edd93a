/*
 * Stores alarm target providers and VPC targets in concurrent collections, so registration and
 * reads may happen on different threads. Every read builds a new list.
 */
package com.veldevel.ocp.alarm;

import com.veldevel.ocp.alarm.model.AlarmTarget;
import com.veldevel.ocp.alarm.model.VPCTarget;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.springframework.stereotype.Service;

/**
 * Keeps the registered alarm target providers, asked anew on every read, and the IP-to-VPC map.
 */
@Service
public class AlarmTargetService {

    /**
     * With a copy-on-write list, a read iterates over a snapshot, so a provider added during a
     * read does not disturb it.
     */
    private final List<Supplier<AlarmTarget>> providers = new CopyOnWriteArrayList<>();
    private final Map<String, VPCTarget> vpcTargets = new ConcurrentHashMap<>();

    public void addAlarmTargetProvider(Supplier<AlarmTarget> provider) {
        providers.add(provider);
    }

    public void addVPCTarget(VPCTarget target) {
        // Targets are keyed by IP, so a second target with the same IP replaces the first. A null
        // IP throws NullPointerException in ConcurrentHashMap.
        vpcTargets.put(target.getIp(), target);
    }

    public List<AlarmTarget> getAlarmTargets() {
        // Each call invokes every provider again, in registration order. If one provider throws,
        // the whole call fails. The result is unmodifiable.
        return providers.stream().map(Supplier::get).toList();
    }

    public List<VPCTarget> getVpcTargets() {
        // Returns an unmodifiable snapshot. Its order is not defined by the map.
        return List.copyOf(vpcTargets.values());
    }

}

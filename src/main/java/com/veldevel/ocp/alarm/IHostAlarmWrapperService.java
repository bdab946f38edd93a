/*
 * Collects host lists from registered suppliers and concatenates them on each read, so the result
 * always reflects what the providers return at that moment.
 */
package com.veldevel.ocp.alarm;

import com.veldevel.ocp.alarm.model.AlarmHost;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.springframework.stereotype.Service;

/**
 * Keeps the registered host providers and asks them anew on every read.
 */
@Service
public class IHostAlarmWrapperService {

    private final List<Supplier<List<AlarmHost>>> providers = new CopyOnWriteArrayList<>();

    public void addHostAlarmInfoProvider(Supplier<List<AlarmHost>> provider) {
        providers.add(provider);
    }

    public List<AlarmHost> getHosts() {
        // Lists are joined in registration order. A provider that returns null makes the stream
        // throw NullPointerException.
        return providers.stream().flatMap(provider -> provider.get().stream()).toList();
    }

}

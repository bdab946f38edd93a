/*
 * Tracks, in memory only, the ids of hosts whose exporter is online. Registering adds an id, going
 * offline removes it, and isOnline tests whether the id is present.
 */
package com.veldevel.ocp.monitor;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

/**
 * Keeps the hosts whose metric exporter is online.
 */
@Service
public class OcpExporterService {

    /**
     * Concurrent key set, so callers on several threads may use it at once. Registering an id
     * twice keeps one entry, and a null id throws NullPointerException.
     */
    private final Set<Long> onlineHostIds = ConcurrentHashMap.newKeySet();

    public void registerByHostId(Long hostId) {
        onlineHostIds.add(hostId);
    }

    public void offlineByHostId(Long hostId) {
        onlineHostIds.remove(hostId);
    }

    public boolean isOnline(Long hostId) {
        return onlineHostIds.contains(hostId);
    }

}

/*
 * Runs actions one at a time per key inside a single JVM. Each key gets its own reentrant lock,
 * created on first use and kept in the map afterwards. Callers with different keys never block
 * each other.
 */
package com.veldevel.ocp.core.distributed.lock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

import org.springframework.stereotype.Component;

/**
 * One lock per key, within this process.
 */
@Component
public class LockManager {
    /**
     * Entries are never removed here, so the map gains one lock per distinct key.
     */
    private final Map<String, ReentrantLock> locks = new ConcurrentHashMap<>();

    public <T> T executeWhileLocked(String key, Supplier<T> action) {
        // computeIfAbsent makes concurrent first callers for the same key share one lock instead
        // of each creating their own.
        ReentrantLock lock = locks.computeIfAbsent(key, k -> new ReentrantLock());
        lock.lock();
        try {
            return action.get();
        } finally {
            // Releasing in finally frees the lock even when the action throws.
            lock.unlock();
        }
    }
}

package com.veldevel.ocp.core.task.engine.util;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Component;

/**
 * Runs one batch per key at a time in this process: a call whose key is already running is skipped.
 */
@Slf4j
@Component
public class DistributedExclusiveExecutor {

    private final Set<String> runningKeys = ConcurrentHashMap.newKeySet();

    /**
     * Consumes the items on a pool of coreSize threads and waits up to timeoutSeconds for them;
     * unfinished items are then interrupted.
     */
    public <T> void consumeIfNotRunning(String key, int coreSize, Collection<T> items, Consumer<T> consumer,
            int timeoutSeconds) {
        if (coreSize <= 0 || CollectionUtils.isEmpty(items)) {
            return;
        }
        if (!runningKeys.add(key)) {
            log.info("{} is still running, skip this run", key);
            return;
        }
        ExecutorService pool = Executors.newFixedThreadPool(coreSize,
                new ThreadFactoryBuilder().setNameFormat(key + "-%d").build());
        try {
            for (T item : items) {
                pool.execute(() -> {
                    try {
                        consumer.accept(item);
                    } catch (RuntimeException e) {
                        log.warn("{} failed on {}", key, item, e);
                    }
                });
            }
            pool.shutdown();
            if (!pool.awaitTermination(timeoutSeconds, TimeUnit.SECONDS)) {
                log.warn("{} did not finish in {} seconds", key, timeoutSeconds);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            pool.shutdownNow();
            runningKeys.remove(key);
        }
    }

}

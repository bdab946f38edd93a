/*
 * Checks that DistributedExclusiveExecutor lets only one run per key at a time, while other keys
 * run freely.
 */
package com.veldevel.ocp.core.task.engine.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class DistributedExclusiveExecutorTest {

    private final DistributedExclusiveExecutor executor = new DistributedExclusiveExecutor();

    @Test
    void oneRunPerKeyAtATime() {
        List<String> seen = new CopyOnWriteArrayList<>();
        executor.consumeIfNotRunning("k", 2, List.of("a", "b"), item -> {
            // Key "k" is still running here, so this nested call is skipped and no "-same" item is
            // ever seen.
            executor.consumeIfNotRunning("k", 1, List.of(item + "-same"), seen::add, 5);
            executor.consumeIfNotRunning("other-" + item, 1, List.of(item + "-other"), seen::add, 5);
            if (item.equals("a")) {
                // The exception from "a" reaches neither the test nor item "b". Item "a" still
                // leaves "a-other", added just before the throw.
                throw new IllegalStateException();
            }
            seen.add(item);
        }, 5);
        // Key "k" is free again after the first run ends, so "again" is consumed.
        executor.consumeIfNotRunning("k", 1, List.of("again"), seen::add, 5);
        // With a size of 0, nothing is consumed, as the expected set shows.
        executor.consumeIfNotRunning("k", 0, List.of("no-pool"), seen::add, 5);
        assertEquals(Set.of("a-other", "b-other", "b", "again"), Set.copyOf(seen));
        // A size of 4 also proves no item was added twice.
        assertEquals(4, seen.size());
    }

}

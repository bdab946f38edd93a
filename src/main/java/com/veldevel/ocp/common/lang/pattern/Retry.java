package com.veldevel.ocp.common.lang.pattern;

import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class Retry {

    /**
     * Runs the action until its result satisfies the condition, at most maxTimes times, sleeping
     * intervalSeconds between tries. Returns the last result, whether or not it satisfied the condition.
     */
    public static <T> T executeUntilWithLimit(Supplier<T> action, Predicate<T> condition, int intervalSeconds,
            int maxTimes) {
        T result = action.get();
        for (int i = 1; i < maxTimes && !condition.test(result); i++) {
            try {
                TimeUnit.SECONDS.sleep(intervalSeconds);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return result;
            }
            result = action.get();
        }
        return result;
    }
}

package com.veldevel.ocp.service.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runs the method under the lock named name() + the value of key(), a SpEL expression over the method
 * parameters (#name) that may call #join(separator, collection).
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface DistributedLock {
    String name();

    String key();
}

/*
 * Keeps two maps, one of plain string entries and one of string-list entries, so put and putList
 * can use the same key without clashing. The ContextKey overloads read and write the string map
 * under the key's lower-case name. The Builder fills one Context, and build returns that same
 * object.
 */
package com.veldevel.ocp.core.task.common;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * String entries and list entries shared by the subtasks of a task; stored as JSON.
 */
@Getter
@Setter
public class Context {

    private Map<String, String> values = new HashMap<>();
    private Map<String, List<String>> lists = new HashMap<>();

    public static Builder builder() {
        return new Builder();
    }

    public Context put(String key, String value) {
        values.put(key, value);
        return this;
    }

    public Context put(ContextKey key, String value) {
        return put(key.getValue(), value);
    }

    public Context putList(String key, List<String> list) {
        lists.put(key, list);
        return this;
    }

    public String get(String key) {
        return values.get(key);
    }

    public String get(ContextKey key) {
        return get(key.getValue());
    }

    public List<String> getList(String key) {
        // A missing key gives an empty immutable list rather than null, but a key stored with a
        // null list still returns null.
        return lists.getOrDefault(key, List.of());
    }

    public static class Builder {
        private final Context context = new Context();

        public Builder put(String key, String value) {
            context.put(key, value);
            return this;
        }

        public Builder putList(String key, List<String> list) {
            context.putList(key, list);
            return this;
        }

        /**
         * Returns the same object each time, so builder calls made after build still change the
         * built context.
         */
        public Context build() {
            return context;
        }
    }
}

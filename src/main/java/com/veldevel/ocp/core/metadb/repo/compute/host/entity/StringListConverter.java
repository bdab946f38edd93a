/*
 * JPA converter between a string list and one comma-joined column.
 */
package com.veldevel.ocp.core.metadb.repo.compute.host.entity;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stores a list of strings as one comma-joined string.
 */
@Converter
public class StringListConverter implements AttributeConverter<List<String>, String> {
    @Override
    public String convertToDatabaseColumn(List<String> list) {
        // A null list stays NULL, and an empty list becomes "", so the two read back differently.
        return list == null ? null : String.join(",", list);
    }

    @Override
    public List<String> convertToEntityAttribute(String s) {
        if (s == null) {
            return null;
        }
        // split drops trailing empty parts: "a,b," reads as [a, b], and [a, ""] saved as "a,"
        // reads back as [a]. An element containing a comma splits in two. The result is a mutable
        // ArrayList.
        return s.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(s.split(",")));
    }
}

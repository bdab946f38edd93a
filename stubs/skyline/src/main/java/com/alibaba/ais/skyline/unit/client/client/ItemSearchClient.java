// Stand-in for the Skyline CMDB client library's item search. It answers from the CMDB file the
// client was given: a JSON object of tables, each a list of rows; a row holds its own columns and,
// nested under the table name, the row it relates to, e.g.
//   {"tianji_server": [{"ip": "127.0.0.5", "tianji_project": {"name": "<project>"}}]}
// Conditions: predicates "table.column = 'v'" or "table.column IN ('v1','v2')", joined by "and".
// Columns of the queried table may be written with or without its name.
package com.alibaba.ais.skyline.unit.client.client;

import com.alibaba.ais.cmdb.pedestal.param.QueryResponse;
import com.alibaba.ais.skyline.unit.client.dto.AdaptQueryRequest;
import com.alibaba.ais.skyline.unit.client.dto.AdaptResult;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class ItemSearchClient {

    private static final Pattern PREDICATE = Pattern.compile(
            "\\s*([\\w.]+)\\s*(?:=\\s*('[^']*')|in\\s*\\(((?:\\s*'[^']*'\\s*,?)*)\\))\\s*(?:and\\s+|$)", Pattern.CASE_INSENSITIVE);
    private static final Pattern VALUE = Pattern.compile("'([^']*)'");

    private final String cmdbFile;

    ItemSearchClient(String cmdbFile) {
        this.cmdbFile = cmdbFile;
    }

    public AdaptResult<QueryResponse> query(AdaptQueryRequest request) {
        Map<String, List<Map<String, Object>>> tables;
        try {
            tables = new ObjectMapper().readValue(new File(cmdbFile), new TypeReference<>() {});
        } catch (IOException e) {
            return new AdaptResult<>(false, null, "CMDB " + cmdbFile + " is not readable: " + e.getMessage());
        }
        List<Map.Entry<String, Set<String>>> predicates = parseCondition(Objects.toString(request.getCondition(), ""));
        if (predicates == null) {
            return new AdaptResult<>(false, null, "unsupported condition: " + request.getCondition());
        }
        String from = request.getFrom();
        List<Map<String, Object>> rows = tables.getOrDefault(from, List.of()).stream()
                .filter(row -> predicates.stream().allMatch(p -> p.getValue().contains(
                        Objects.toString(column(row, from, p.getKey()), null))))
                .collect(Collectors.toList());
        List<Map<String, Object>> items = rows.stream()
                .skip((long) (request.getPage() - 1) * request.getNum())
                .limit(request.getNum())
                .map(row -> {
                    Map<String, Object> item = new LinkedHashMap<>();
                    for (String column : request.getSelect().split(",")) {
                        item.put(column.trim(), column(row, from, column.trim()));
                    }
                    return item;
                })
                .collect(Collectors.toList());
        return new AdaptResult<>(true, new QueryResponse(request.isNeedTotal() ? rows.size() : 0, items), null);
    }

    /**
     * The (column, accepted values) pairs of the condition, or null when it has another shape.
     */
    private static List<Map.Entry<String, Set<String>>> parseCondition(String condition) {
        List<Map.Entry<String, Set<String>>> predicates = new ArrayList<>();
        Matcher matcher = PREDICATE.matcher(condition);
        int pos = 0;
        while (pos < condition.length()) {
            if (!matcher.region(pos, condition.length()).lookingAt()) {
                return null;
            }
            String values = Objects.toString(matcher.group(2), matcher.group(3));
            predicates.add(Map.entry(matcher.group(1), VALUE.matcher(values).results()
                    .map(r -> r.group(1)).collect(Collectors.toSet())));
            pos = matcher.end();
        }
        return predicates;
    }

    private static Object column(Map<String, Object> row, String from, String column) {
        String[] path = column.split("\\.");
        Object value = row;
        for (int i = path.length > 1 && path[0].equals(from) ? 1 : 0; i < path.length; i++) {
            value = value instanceof Map<?, ?> map ? map.get(path[i]) : null;
        }
        return value;
    }

}

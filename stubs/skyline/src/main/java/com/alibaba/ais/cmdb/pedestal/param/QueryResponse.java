// Stand-in for the Skyline CMDB client library: the answer of an item query.
package com.alibaba.ais.cmdb.pedestal.param;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class QueryResponse {
    private long totalCount;
    private List<Map<String, Object>> itemList;
}

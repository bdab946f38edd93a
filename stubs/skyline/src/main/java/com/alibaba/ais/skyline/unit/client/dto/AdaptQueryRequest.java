// Stand-in for the Skyline CMDB client library: an item query (from / select / condition, paged).
package com.alibaba.ais.skyline.unit.client.dto;

import lombok.Data;

@Data
public class AdaptQueryRequest {
    private String from;
    private String select;
    private String condition;
    private int page;
    private int num;
    private boolean needTotal;
}

// Stand-in for the Skyline CMDB client library: the outcome of a call.
package com.alibaba.ais.skyline.unit.client.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class AdaptResult<T> {
    private boolean success;
    private T value;
    private String message;
}

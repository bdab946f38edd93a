/*
 * Result list giving each checked port with whether it is occupied.
 */
package com.veldevel.ocp.executor.model.compute;

import java.util.List;

import lombok.Data;

@Data
public class CheckPortOccupiedResult {
    private List<PortOccupiedInfo> resultList;
}

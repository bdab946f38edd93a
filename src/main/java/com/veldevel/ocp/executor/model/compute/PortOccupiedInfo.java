/*
 * One port number paired with whether it is occupied; occupied defaults to false.
 */
package com.veldevel.ocp.executor.model.compute;

import lombok.Data;

@Data
public class PortOccupiedInfo {
    private Integer port;
    private boolean occupied;
}

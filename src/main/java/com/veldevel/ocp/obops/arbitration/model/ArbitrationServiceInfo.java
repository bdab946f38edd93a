/*
 * Read-only view of an arbitration service: its id, server IP and port.
 */
package com.veldevel.ocp.obops.arbitration.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ArbitrationServiceInfo {
    private Long id;
    private String svrIp;
    private Integer svrPort;
}

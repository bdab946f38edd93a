/*
 * API model of an IDC; hostCount defaults to 0.
 */
package com.veldevel.ocp.core.model.host;

import lombok.Data;

@Data
public class Idc {

    private Long id;
    private String name;
    private String description;
    private long hostCount;

}

/*
 * Value object for a host's check status; productTypes is a list here, while the entity stores one
 * comma-separated string.
 */
package com.veldevel.ocp.compute.checker.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class StatusInfo {

    private Long taskId;
    private String status;
    private Integer riskyCount;
    private List<String> productTypes;

}

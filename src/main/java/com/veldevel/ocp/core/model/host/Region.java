/*
 * API model of a region; its idcs are entities, not Idc models.
 */
package com.veldevel.ocp.core.model.host;

import com.veldevel.ocp.core.metadb.repo.compute.host.entity.IdcEntity;

import java.util.List;

import lombok.Data;

@Data
public class Region {

    private Long id;
    private String name;
    private String description;
    private List<IdcEntity> idcs;
    private long hostCount;

}

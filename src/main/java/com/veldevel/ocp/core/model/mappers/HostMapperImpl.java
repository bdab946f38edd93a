/*
 * Mapper implementation that copies id, name and description and returns null for a null entity.
 */
package com.veldevel.ocp.core.model.mappers;

import com.veldevel.ocp.core.metadb.repo.compute.host.entity.IdcEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.RegionEntity;
import com.veldevel.ocp.core.model.host.Idc;
import com.veldevel.ocp.core.model.host.Region;

public class HostMapperImpl implements HostMapper {

    /**
     * An Idc built here has hostCount 0, since the field is a primitive long, until a caller sets
     * it.
     */
    @Override
    public Idc toIdc(IdcEntity entity) {
        if (entity == null) {
            return null;
        } else {

            Idc idc = new Idc();

            // The host count is not stored on the entity; callers fill it.
            idc.setId(entity.getId());
            idc.setName(entity.getName());
            idc.setDescription(entity.getDescription());

            return idc;
        }
    }

    /**
     * A Region built here has null idcs and hostCount 0 until a caller sets them.
     */
    @Override
    public Region toRegion(RegionEntity entity) {
        if (entity == null) {
            return null;
        } else {

            Region region = new Region();

            // IDCs and host count are filled by the caller.
            region.setId(entity.getId());
            region.setName(entity.getName());
            region.setDescription(entity.getDescription());

            return region;
        }
    }

}

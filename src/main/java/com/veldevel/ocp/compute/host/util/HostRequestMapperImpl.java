/*
 * Implements the request-to-entity mapping by copying only name and description into a new entity.
 * Every other entity field keeps its default.
 */
package com.veldevel.ocp.compute.host.util;

import com.veldevel.ocp.compute.host.param.CreateHostTypeRequest;
import com.veldevel.ocp.compute.host.param.CreateRegionRequest;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostTypeEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.RegionEntity;

public class HostRequestMapperImpl implements HostRequestMapper {

    @Override
    public HostTypeEntity toHostTypeEntity(CreateHostTypeRequest request) {
        // A null request maps to null rather than to an empty entity, so callers must handle a
        // null result.
        if (request == null) {
            return null;
        } else {

            HostTypeEntity hostTypeEntity = new HostTypeEntity();

            hostTypeEntity.setName(request.getName());
            hostTypeEntity.setDescription(request.getDescription());

            return hostTypeEntity;
        }
    }

    @Override
    public RegionEntity toRegionEntity(CreateRegionRequest request) {
        // Uses the same null rule as toHostTypeEntity.
        if (request == null) {
            return null;
        } else {

            RegionEntity regionEntity = new RegionEntity();

            regionEntity.setName(request.getName());
            regionEntity.setDescription(request.getDescription());

            return regionEntity;
        }
    }

}

/*
 * Declares MapStruct conversions that turn host-type and region create requests into their metadb
 * entities.
 */
package com.veldevel.ocp.compute.host.util;

import com.veldevel.ocp.compute.host.param.CreateHostTypeRequest;
import com.veldevel.ocp.compute.host.param.CreateRegionRequest;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostTypeEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.RegionEntity;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

@Mapper
public interface HostRequestMapper {

    /**
     * Mappers.getMapper loads the generated implementation of this interface, so callers share
     * this one instance.
     */
    HostRequestMapper INSTANCE = Mappers.getMapper(HostRequestMapper.class);

    HostTypeEntity toHostTypeEntity(CreateHostTypeRequest request);

    RegionEntity toRegionEntity(CreateRegionRequest request);

}

/*
 * MapStruct mapper from IDC and region entities to their API models, reached through a shared
 * INSTANCE.
 */
package com.veldevel.ocp.core.model.mappers;

import com.veldevel.ocp.core.metadb.repo.compute.host.entity.IdcEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.RegionEntity;
import com.veldevel.ocp.core.model.host.Idc;
import com.veldevel.ocp.core.model.host.Region;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

@Mapper
public interface HostMapper {

    // loads HostMapperImpl from this package
    HostMapper INSTANCE = Mappers.getMapper(HostMapper.class);

    /**
     * Maps the entity's matching properties; hostCount has no entity source.
     */
    Idc toIdc(IdcEntity entity);

    Region toRegion(RegionEntity entity);

}

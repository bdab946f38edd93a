/*
 * MapStruct mapper from IdcHostStats to the HostIdcStats API model.
 */
package com.veldevel.ocp.core.model.mappers;

import com.veldevel.ocp.core.metadb.repo.compute.IdcHostStats;
import com.veldevel.ocp.core.model.host.HostIdcStats;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

@Mapper
public interface HostStatsMapper {

    // loads HostStatsMapperImpl from this package
    HostStatsMapper INSTANCE = Mappers.getMapper(HostStatsMapper.class);

    HostIdcStats toHostIdcStats(IdcHostStats stats);

}

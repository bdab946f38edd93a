/*
 * Contract managing regions: paged listing, creation, lookup by id or name, an existence check,
 * deletion, description updates and a bulk lookup by names.
 */
package com.veldevel.ocp.compute.host;

import com.veldevel.ocp.compute.host.param.CreateRegionRequest;
import com.veldevel.ocp.compute.host.param.UpdateRegionRequest;
import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.model.host.Region;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface RegionService {

    Page<Region> findAll(Pageable pageable);

    /**
     * IllegalArgumentException here is the project's own type, imported over java.lang's.
     */
    Region createRegion(CreateRegionRequest regionRequest) throws IllegalArgumentException;

    /**
     * Unlike createRegion, this declares no exception.
     */
    Region createRegionIfAbsent(CreateRegionRequest regionRequest);

    Region findRegion(long id);

    Region findRegion(String name);

    boolean existsByName(String name);

    void deleteRegion(long id) throws IllegalArgumentException;

    Region updateRegion(long id, UpdateRegionRequest request);

    List<Region> findRegionsByNames(List<String> names);

}

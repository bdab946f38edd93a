/*
 * Manages regions and their IDCs in the metadata database: paged listing with each region's IDCs
 * and host count, creation with a unique-name check, create-if-absent, and lookups by id, name or
 * list of names. It also updates descriptions and deletes a region together with its IDCs when
 * none of them holds hosts. The class has no class-level @Transactional, so only
 * createRegionIfAbsent, deleteRegion and updateRegion declare transactions. Region entities become
 * models through HostMapper, and create requests become entities through HostRequestMapper.
 */
package com.veldevel.ocp.compute.host.service;

import static com.veldevel.ocp.core.i18n.ErrorCodes.COMMON_DUPLICATED_RESOURCE_NOT_ALLOWED;
import static com.veldevel.ocp.core.util.ExceptionUtils.illegalArgs;
import static com.veldevel.ocp.core.util.ExceptionUtils.notFound;

import com.veldevel.ocp.compute.host.RegionService;
import com.veldevel.ocp.compute.host.param.CreateRegionRequest;
import com.veldevel.ocp.compute.host.param.UpdateRegionRequest;
import com.veldevel.ocp.compute.host.util.HostRequestMapper;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.IdcEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.RegionEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.IdcRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.RegionRepository;
import com.veldevel.ocp.core.model.host.Region;
import com.veldevel.ocp.core.model.mappers.HostMapper;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class RegionServiceImpl implements RegionService {

    @Autowired
    private RegionRepository regionRepository;

    @Autowired
    private IdcRepository idcRepository;

    @Autowired
    private HostRepository hostRepository;

    @Override
    public Page<Region> findAll(Pageable pageable) {
        // Each region on the page costs up to two extra queries: one for its IDCs and one for the
        // host ids across all of them.
        Page<Region> regions = regionRepository.findAll(pageable).map(this::mapToModel);

        regions.forEach(region -> {
            List<IdcEntity> idcs = idcRepository.findIdcsByRegionId(region.getId());
            // The region model receives the IDC entities as returned by the repository, not mapped
            // models.
            region.setIdcs(idcs);
            if (!idcs.isEmpty()) {
                List<Long> idcIds = idcs.stream().map(IdcEntity::getId).collect(Collectors.toList());
                // All of the region's IDC ids are passed in one call, and hostCount is the size of
                // the single id list that comes back.
                List<Long> hostIds = hostRepository.findHostIdByIdcIds(idcIds);
                region.setHostCount(hostIds.size());
            } else {
                // With no IDCs, the host query is skipped and the count is set to 0 directly.
                region.setHostCount(0L);
            }
        });
        return regions;
    }

    @Override
    public Region createRegion(CreateRegionRequest regionRequest)
        throws com.veldevel.ocp.core.exception.IllegalArgumentException {

        // Fails with the duplicated-resource error when a region with this name already exists.
        illegalArgs(!regionRepository.findByName(regionRequest.getName()).isPresent(),
            COMMON_DUPLICATED_RESOURCE_NOT_ALLOWED, "Region", regionRequest.getName());

        RegionEntity region = regionRepository.save(mapToEntity(regionRequest));
        log.info("Created region: {} {}", region.getId(), region.getName());
        return mapToModel(region);
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public Region createRegionIfAbsent(CreateRegionRequest regionRequest) {
        // An existing region is returned unchanged, and the request's other fields are ignored.
        // Otherwise createRegion runs within this transaction and repeats the name check.
        Optional<Region> region = regionRepository.findByName(regionRequest.getName()).map(this::mapToModel);
        return region.orElseGet(() -> createRegion(regionRequest));
    }

    @Override
    public Region findRegion(long id) {
        return mapToModel(nullSafeGet(id));
    }

    @Override
    public Region findRegion(String name) {
        return mapToModel(nullSafeGet(name));
    }

    @Override
    public boolean existsByName(String name) {
        return regionRepository.existsByName(name);
    }

    @Override
    @Transactional
    public void deleteRegion(long id) throws com.veldevel.ocp.core.exception.IllegalArgumentException {
        // An unknown id fails here with NotFoundException, before any IDC or host lookup.
        RegionEntity region = nullSafeGet(id);

        List<Long> idcIds = idcRepository.findIdcIdsByRegionId(region.getId());
        List<Long> hostIds = hostRepository.findHostIdByIdcIds(idcIds);
        // Any host in any of the region's IDCs blocks the delete; a null host list counts as none.
        illegalArgs(hostIds == null || hostIds.isEmpty(),
            ErrorCodes.COMPUTE_PARENT_HAS_SUB_RESOURCES, IdcEntity.class.getSimpleName(), id);
        // The IDCs are removed before the region in the same transaction, so the region never
        // disappears while its IDCs remain.
        idcRepository.deleteAllById(idcIds);
        regionRepository.delete(region);
        log.info("Deleted region: {} {}", region.getId(), region.getName());
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Region updateRegion(long id, UpdateRegionRequest request) {
        // The description is written first and then read back. An unknown id throws after the
        // update, and rollbackFor = Exception.class undoes it.
        regionRepository.updateDescription(id, request.getDescription());
        return mapToModel(nullSafeGet(id));
    }

    @Override
    public List<Region> findRegionsByNames(List<String> names) {
        // A null or empty name list returns an empty list without querying the repository.
        if (CollectionUtils.isEmpty(names)) {
            return Collections.emptyList();
        }

        return regionRepository.findByNames(names).stream().map(this::mapToModel).collect(Collectors.toList());
    }

    private RegionEntity nullSafeGet(long id) throws NotFoundException {
        Optional<RegionEntity> optionalRegion = regionRepository.findById(id);
        // notFound throws when the Optional is empty, so the following get() only sees a present
        // value.
        notFound(optionalRegion.isPresent(), RegionEntity.class.getSimpleName(), id);
        return optionalRegion.get();
    }

    private RegionEntity nullSafeGet(String name) throws NotFoundException {
        Optional<RegionEntity> optionalRegion = regionRepository.findByName(name);
        // Same check as the id lookup, but the error reports the name that was searched.
        notFound(optionalRegion.isPresent(), RegionEntity.class.getSimpleName(), name);
        return optionalRegion.get();
    }

    private Region mapToModel(RegionEntity entity) {
        return HostMapper.INSTANCE.toRegion(entity);
    }

    private RegionEntity mapToEntity(CreateRegionRequest request) {
        return HostRequestMapper.INSTANCE.toRegionEntity(request);
    }
}

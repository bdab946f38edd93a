/*
 * Manages IDC records in the metadata database: paged listing, creation under an existing region,
 * lookup by id or name, description update, and deletion of an IDC that has no hosts. The
 * class-level @Transactional gives each public method a transaction. Reads and writes go through
 * IdcRepository, region checks through RegionRepository and host counts through HostRepository.
 * Every result is turned into an Idc model by mapToModel. After an IDC is saved, creation also
 * asks OcpMultiAzoneService to link it to the current azone.
 */
package com.veldevel.ocp.compute.host.service;

import static com.veldevel.ocp.core.i18n.ErrorCodes.COMMON_DUPLICATED_RESOURCE_NOT_ALLOWED;
import static com.veldevel.ocp.core.util.ExceptionUtils.illegalArgs;
import static com.veldevel.ocp.core.util.ExceptionUtils.notFound;

import com.veldevel.ocp.compute.host.IdcService;
import com.veldevel.ocp.compute.host.param.CreateIdcRequest;
import com.veldevel.ocp.compute.host.param.UpdateIdcRequest;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.IdcEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.RegionEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.IdcRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.RegionRepository;
import com.veldevel.ocp.core.model.host.Idc;
import com.veldevel.ocp.core.model.mappers.HostMapper;
import com.veldevel.ocp.ha.maz.OcpMultiAzoneService;

import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@Transactional
public class IdcServiceImpl implements IdcService {

    @Autowired
    private RegionRepository regionRepository;

    @Autowired
    private IdcRepository idcRepository;

    @Autowired
    private HostRepository hostRepository;

    /**
     * Used only by createIdc, to record the azone relation of a newly saved IDC.
     */
    @Autowired
    private OcpMultiAzoneService multiAzoneService;

    @Override
    public Page<Idc> findAll(Pageable pageable) {
        // This overload leaves hostCount unset; only the two-argument findAll fills it in.
        return idcRepository.findAll(pageable).map(this::mapToModel);
    }

    @Override
    public Page<Idc> findAll(Pageable pageable, boolean nonAzone) {
        // Both branches fill host counts the same way and differ only in which repository query
        // supplies the page.
        if (nonAzone) {
            Page<Idc> idcNonAzone = idcRepository.findNonAzone(pageable).map(this::mapToModel);
            // Each IDC on the page costs one extra host-id query, so a page of 20 IDCs issues 20
            // more queries. The count is the size of the returned id list.
            idcNonAzone.forEach(idc -> {
                List<Long> hostIdsByIdcId = hostRepository.findHostIdByIdcId(idc.getId());
                idc.setHostCount(hostIdsByIdcId.size());
            });
            return idcNonAzone;
        } else {
            Page<Idc> idcs = idcRepository.findAll(pageable).map(this::mapToModel);
            // Setting hostCount here changes the models held by the page that is returned.
            idcs.forEach(idc -> {
                List<Long> hostIdsByIdcId = hostRepository.findHostIdByIdcId(idc.getId());
                idc.setHostCount(hostIdsByIdcId.size());
            });
            return idcs;
        }
    }

    @Override
    public Idc createIdc(CreateIdcRequest idcRequest)
        throws com.veldevel.ocp.core.exception.IllegalArgumentException, NotFoundException {
        // Fails with the duplicated-resource error when an IDC with the same name already exists,
        // before anything is saved.
        illegalArgs(!idcRepository.findByName(idcRequest.getName()).isPresent(),
            COMMON_DUPLICATED_RESOURCE_NOT_ALLOWED, "IDC", idcRequest.getName());

        Optional<RegionEntity> region = regionRepository.findById(idcRequest.getRegionId());
        // Fails with a not-found error naming RegionEntity and the requested id, which is what
        // makes region.get() below safe.
        notFound(region.isPresent(), RegionEntity.class.getSimpleName(), idcRequest.getRegionId());

        IdcEntity idc = new IdcEntity();
        idc.setName(idcRequest.getName());
        idc.setRegion(region.get());
        idc.setDescription(idcRequest.getDescription());
        IdcEntity created = idcRepository.save(idc);
        log.info("Created idc: {} {}", created.getId(), created.getName());

        //add azone and idc relation
        multiAzoneService.makeCurrentAzoneIdcRelation(idc);

        // The returned model is built from the entity that save returned, so it carries the
        // generated id.
        return mapToModel(created);
    }

    @Override
    public Idc nullSafeGetIdc(long id) {
        // Throws NotFoundException for an unknown id instead of returning null.
        return mapToModel(nullSafeGet(id));
    }

    @Override
    public Idc nullSafeGetIdc(String name) {
        return mapToModel(nullSafeGet(name));
    }

    @Override
    public Optional<Idc> getIdcByName(String name) {
        // Unlike nullSafeGetIdc(String), a missing name gives an empty Optional rather than an
        // exception.
        Optional<IdcEntity> idcEntity = idcRepository.findByName(name);
        return idcEntity.map(this::mapToModel);
    }

    @Override
    public boolean existsByName(String name) {
        return idcRepository.existsByName(name);
    }

    @Override
    @Transactional
    public void deleteIdc(long id) throws com.veldevel.ocp.core.exception.IllegalArgumentException {
        List<Long> hostIdByIdcId = hostRepository.findHostIdByIdcId(id);
        // A null id list is treated like an empty one. Any host still pointing at the IDC blocks
        // the delete with the parent-has-sub-resources error.
        illegalArgs(hostIdByIdcId == null || hostIdByIdcId.isEmpty(),
            ErrorCodes.COMPUTE_PARENT_HAS_SUB_RESOURCES, IdcEntity.class.getSimpleName(), id);

        idcRepository.deleteById(id);
        log.info("Deleted idc: id={}", id);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Idc updateIdc(long id, UpdateIdcRequest request) {
        // The description is written first, then the entity is read back. If the id is unknown,
        // nullSafeGet throws, and rollbackFor = Exception.class undoes the update.
        idcRepository.updateDescription(id, request.getDescription());
        return mapToModel(nullSafeGet(id));
    }

    private IdcEntity nullSafeGet(long id) throws NotFoundException {
        Optional<IdcEntity> idc = idcRepository.findById(id);
        // notFound throws when the Optional is empty, so get() only runs on a present value.
        notFound(idc.isPresent(), IdcEntity.class.getSimpleName(), id);
        return idc.get();
    }

    private IdcEntity nullSafeGet(String name) throws NotFoundException {
        Optional<IdcEntity> idc = idcRepository.findByName(name);
        notFound(idc.isPresent(), IdcEntity.class.getSimpleName(), name);
        return idc.get();
    }

    private Idc mapToModel(IdcEntity entity) {
        return HostMapper.INSTANCE.toIdc(entity);
    }

}

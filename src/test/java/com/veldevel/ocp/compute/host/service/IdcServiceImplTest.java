/*
 * Integration tests that run the IDC service inside a Spring Boot context against real
 * repositories. They cover create, lookup by id and name, paging, update, per-IDC host counts, the
 * zone filter flag and refusal to delete. Each test builds its own data through HostFixtures, with
 * names built from HostFixtures.next(). Hosts are written straight through HostRepository, and
 * every assertion reads back through the service.
 */
package com.veldevel.ocp.compute.host.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.veldevel.ocp.compute.host.IdcService;
import com.veldevel.ocp.compute.host.param.CreateIdcRequest;
import com.veldevel.ocp.compute.host.param.UpdateIdcRequest;
import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.IdcEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;
import com.veldevel.ocp.core.model.host.Idc;
import com.veldevel.ocp.support.HostFixtures;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

@SpringBootTest
class IdcServiceImplTest {

    @Autowired
    private IdcService idcService;
    @Autowired
    private HostRepository hostRepository;
    @Autowired
    private HostFixtures fixtures;

    @Test
    void createFindListAndUpdate() {
        long regionId = fixtures.idc().getRegion().getId();
        String name = "idc-" + HostFixtures.next();
        Idc idc = idcService.createIdc(create(name, regionId));
        // Reusing the name with region -1 gives IllegalArgumentException, while a fresh name with
        // region -1 gives NotFoundException; together they show the duplicate-name check runs
        // before the region lookup.
        assertThrows(IllegalArgumentException.class, () -> idcService.createIdc(create(name, -1L)));
        assertThrows(NotFoundException.class, () -> idcService.createIdc(create(name + "b", -1L)));

        assertEquals(name, idcService.nullSafeGetIdc(idc.getId()).getName());
        assertEquals(idc.getId(), idcService.getIdcByName(name).orElseThrow().getId());
        // Sorting by id descending with page size one returns only the newest IDC, which the test
        // expects to be the one just created.
        assertEquals(idc.getId(), idcService.findAll(PageRequest.of(0, 1, Sort.by(Sort.Direction.DESC, "id")))
                .getContent().get(0).getId());

        // Only the description is set, and the returned IDC must carry the new value.
        UpdateIdcRequest update = new UpdateIdcRequest();
        update.setDescription("new");
        assertEquals("new", idcService.updateIdc(idc.getId(), update).getDescription());
    }

    @Test
    void hostCountsZoneFilterAndDeleteRefusedWhileHostsRemain() {
        IdcEntity bare = fixtures.idc();
        // related is in the same region as bare but never gets a host, so its expected count is 0
        // against bare's 1.
        Idc related = idcService.createIdc(create("idc-" + HostFixtures.next(), bare.getRegion().getId()));
        HostEntity host = new HostEntity();
        host.setIdc(bare);
        hostRepository.save(host);

        // With the flag false every IDC is kept, and counts maps each id to its host count.
        Map<Long, Long> all = counts(idcService.findAll(Pageable.unpaged(), false).getContent());
        assertEquals(1L, all.get(bare.getId()));
        assertEquals(0L, all.get(related.getId()));
        // With the flag set, the IDC created through the service drops out while the fixture IDC
        // stays with its count of 1.
        Map<Long, Long> nonAzone = counts(idcService.findAll(Pageable.unpaged(), true).getContent());
        assertEquals(1L, nonAzone.get(bare.getId()));
        assertFalse(nonAzone.containsKey(related.getId()));

        // Deleting bare is refused while its host exists; once the host is removed the delete goes
        // through and the name no longer exists.
        assertThrows(IllegalArgumentException.class, () -> idcService.deleteIdc(bare.getId()));
        hostRepository.delete(host);
        idcService.deleteIdc(bare.getId());
        assertFalse(idcService.existsByName(bare.getName()));
    }

    /**
     * Builds a create request with only a name and a region id; every other field stays unset.
     */
    private static CreateIdcRequest create(String name, Long regionId) {
        CreateIdcRequest request = new CreateIdcRequest();
        request.setName(name);
        request.setRegionId(regionId);
        return request;
    }

    /**
     * Collectors.toMap throws on a repeated id or a null host count, so each IDC must appear once
     * with a count.
     */
    private static Map<Long, Long> counts(List<Idc> idcs) {
        return idcs.stream().collect(Collectors.toMap(Idc::getId, Idc::getHostCount));
    }
}

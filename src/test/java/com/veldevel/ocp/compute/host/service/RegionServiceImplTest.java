/*
 * Integration tests for the region service running in a Spring Boot context. They cover create
 * with duplicate rejection, create-if-absent, lookup by id and name, update and batch lookup by
 * names. They also cover paging with per-region host and IDC counts, and refusal to delete while
 * hosts remain. IDCs and hosts are written straight through repositories, and every check reads
 * back through the service.
 */
package com.veldevel.ocp.compute.host.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.compute.host.RegionService;
import com.veldevel.ocp.compute.host.param.CreateRegionRequest;
import com.veldevel.ocp.compute.host.param.UpdateRegionRequest;
import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.IdcEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.IdcRepository;
import com.veldevel.ocp.core.model.host.Region;
import com.veldevel.ocp.support.HostFixtures;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;

@SpringBootTest
class RegionServiceImplTest {

    @Autowired
    private RegionService regionService;
    @Autowired
    private IdcRepository idcRepository;
    @Autowired
    private HostRepository hostRepository;
    @Autowired
    private HostFixtures fixtures;

    @Test
    void createFindUpdateAndFindByNames() {
        String name = "reg-" + HostFixtures.next();
        Region region = regionService.createRegion(create(name));
        // A second create with the same name throws, while createRegionIfAbsent returns the
        // existing region's id and creates a region for a new name.
        assertThrows(IllegalArgumentException.class, () -> regionService.createRegion(create(name)));
        assertEquals(region.getId(), regionService.createRegionIfAbsent(create(name)).getId());
        regionService.createRegionIfAbsent(create(name + "b"));
        assertTrue(regionService.existsByName(name + "b"));
        assertEquals(name, regionService.findRegion(region.getId()).getName());
        assertEquals(region.getId(), regionService.findRegion(name).getId());
        // Looking up an unknown name throws NotFoundException instead of returning null.
        assertThrows(NotFoundException.class, () -> regionService.findRegion(name + "c"));

        UpdateRegionRequest update = new UpdateRegionRequest();
        update.setDescription("new");
        assertEquals("new", regionService.updateRegion(region.getId(), update).getDescription());
        // Only two of the three names exist, so the batch lookup skips the missing one and returns
        // 2.
        assertEquals(2, regionService.findRegionsByNames(List.of(name, name + "b", name + "c")).size());
    }

    @Test
    void pageCountsHostsOfAllIdcsAndDeleteIsRefusedWhileAnyRemains() {
        IdcEntity idc1 = fixtures.idc();
        // A second IDC is saved in the fixture IDC's region, so the region ends up with two IDCs
        // holding one host each.
        IdcEntity idc2 = new IdcEntity();
        idc2.setName("idc-" + HostFixtures.next());
        idc2.setRegion(idc1.getRegion());
        idcRepository.save(idc2);
        HostEntity h1 = host(idc1);
        HostEntity h2 = host(idc2);
        long id = idc1.getRegion().getId();

        // Newest region first with page size one; the fixture region is expected on top, and its
        // host count of 2 adds up the hosts of both IDCs.
        Region listed = regionService.findAll(PageRequest.of(0, 1, Sort.by(Sort.Direction.DESC, "id")))
                .getContent().get(0);
        assertEquals(id, listed.getId());
        assertEquals(2, listed.getHostCount());
        assertEquals(2, listed.getIdcs().size());

        // With h1 gone, h2 still blocks the delete; it succeeds only after both hosts are removed.
        hostRepository.delete(h1);
        assertThrows(IllegalArgumentException.class, () -> regionService.deleteRegion(id));
        hostRepository.delete(h2);
        regionService.deleteRegion(id);
        // After the delete, neither the region's name nor idc2 remains, so removing the region
        // also removes its IDCs.
        assertFalse(regionService.existsByName(idc1.getRegion().getName()) || idcRepository.existsById(idc2.getId()));
    }

    /**
     * Builds a create request with only a name set.
     */
    private static CreateRegionRequest create(String name) {
        CreateRegionRequest request = new CreateRegionRequest();
        request.setName(name);
        return request;
    }

    /**
     * Saves a bare host tied to the given IDC and returns the saved entity, which the later delete
     * calls need.
     */
    private HostEntity host(IdcEntity idc) {
        HostEntity host = new HostEntity();
        host.setIdc(idc);
        return hostRepository.save(host);
    }

}

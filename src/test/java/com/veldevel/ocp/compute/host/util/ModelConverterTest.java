/*
 * Checks that ModelConverter turns host import and batch-create requests into HostEntity values,
 * and a stored host overview into the HostOverview model. The first test builds plain request
 * objects only. The second needs the Spring context: it saves a host through HostFixtures and the
 * repository, reserves an OB_PROXY service on it, and reads the overview row back by host id
 * before converting.
 */
package com.veldevel.ocp.compute.host.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veldevel.ocp.compute.host.manager.HostServiceManagerImpl;
import com.veldevel.ocp.compute.host.param.BatchCreateHostRequest;
import com.veldevel.ocp.compute.host.param.ImportHostRequest;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.IdcEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostOverviewRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;
import com.veldevel.ocp.core.model.host.HostOverview;
import com.veldevel.ocp.core.model.host.ServiceSummary;
import com.veldevel.ocp.support.HostFixtures;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class ModelConverterTest {

    @Autowired
    private ModelConverter converter;
    @Autowired
    private HostRepository hostRepository;
    @Autowired
    private HostServiceManagerImpl hostServiceManager;
    @Autowired
    private HostOverviewRepository overviewRepository;
    @Autowired
    private HostFixtures fixtures;

    @Test
    void mapsImportAndBatchCreateRequests() {
        ImportHostRequest request = new ImportHostRequest();
        // The address has outer spaces, brackets and a long IPv6 form; the expected "::1" means
        // the converter trims, unbrackets and compresses it.
        request.setInnerIpAddress(" [0:0::1] ");
        request.setOperatingSystem("CentOS Linux 7.9.2009 aarch64");
        HostEntity entity = converter.mapImportRequestToEntity(request);
        // With no architecture set, the expected "aarch64" is the last word of the
        // operating-system string.
        assertEquals(List.of("::1", "aarch64"), List.of(entity.getInnerIpAddress(), entity.getArchitecture()));
        // Once an architecture is given, it is used instead of the one taken from the
        // operating-system string.
        request.setArchitecture("x86_64");
        assertEquals("x86_64", converter.mapImportRequestToEntity(request).getArchitecture());

        BatchCreateHostRequest batch = new BatchCreateHostRequest();
        // Each batch entry gets the same address handling: "0:0::2" becomes "::2", an IPv4 address
        // stays as is, and the list order is kept.
        batch.setHostBasicDataList(List.of(basic("0:0::2"), basic("127.0.0.9")));
        assertEquals(List.of("::2", "127.0.0.9"), converter.mapBatchCreateRequestToEntity(batch).stream()
                .map(HostEntity::getInnerIpAddress).toList());
    }

    @Test
    void mapsHostOverviewWithOsPartsAndServices() {
        IdcEntity idc = fixtures.idc();
        HostEntity host = fixtures.host(HostStatus.ONLINE, idc);
        // A blank architecture; the overview still reports "x86_64", the last word of the
        // fixture's "Debian GNU/Linux 12 x86_64", which splits into release, version and
        // architecture.
        host.setArchitecture(" ");
        hostRepository.save(host);
        // The reservation named "px" is expected back as the overview's only ServiceSummary.
        hostServiceManager.reserveHost(host.getId(), HostServiceType.OB_PROXY, "px", "1", null);

        HostOverview overview = converter.mapToModel(overviewRepository.findById(host.getId()).orElseThrow());
        assertEquals(List.of("Debian GNU/Linux", "12", "x86_64"), List.of(overview.getOperatingSystemRelease(),
                overview.getOperatingSystemVersion(), overview.getArchitecture()));
        assertEquals(List.of(new ServiceSummary(HostServiceType.OB_PROXY, "px")), overview.getServices());
        // The region id is reached through the host's IDC.
        assertEquals(idc.getRegion().getId(), overview.getRegionId());
    }

    private static BatchCreateHostRequest.HostBasicData basic(String ip) {
        BatchCreateHostRequest.HostBasicData data = new BatchCreateHostRequest.HostBasicData();
        data.setInnerIpAddress(ip);
        return data;
    }

}

/*
 * Lists arbitration services one page at a time. It builds a query-by-example probe from the given
 * filters and maps each matching entity to a view holding its id, IP and port.
 */
package com.veldevel.ocp.obops.arbitration;

import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceRepository;
import com.veldevel.ocp.obops.arbitration.model.ArbitrationServiceInfo;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Example;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class ArbitrationService {

    private final ArbitrationServiceRepository arbitrationServiceRepository;

    /**
     * The arbitration services matching every non-null filter.
     */
    public Page<ArbitrationServiceInfo> listArbitrationServices(Long id, Long hostId, String svrIp, Integer svrPort,
            Pageable pageable) {
        // Example.of uses the default matcher, which skips null properties and compares strings
        // for exact equality, so each null filter adds no condition.
        ArbitrationServiceEntity probe = new ArbitrationServiceEntity();
        probe.setId(id);
        probe.setHostId(hostId);
        probe.setSvrIp(svrIp);
        probe.setSvrPort(svrPort);
        // Page.map converts only the content and keeps the page number, size and total count.
        // hostId filters the rows but does not appear in the result.
        return arbitrationServiceRepository.findAll(Example.of(probe), pageable)
                .map(e -> new ArbitrationServiceInfo(e.getId(), e.getSvrIp(), e.getSvrPort()));
    }

}

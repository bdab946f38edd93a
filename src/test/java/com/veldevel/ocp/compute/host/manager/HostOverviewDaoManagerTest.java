/*
 * Checks that HostOverviewDaoManager.findByServiceTypeAndServiceName returns the OB_PROXY hosts
 * with an exactly matching service name, and that it narrows the result with the identifier set
 * from AuthorizationFacade. The real facade is swapped by reflection for a stub whose answer the
 * test changes between calls, and the original is put back in a finally block.
 */
package com.veldevel.ocp.compute.host.manager;

import static com.veldevel.ocp.core.constant.compute.HostServiceType.OB_PROXY;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostOverviewEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostServiceEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostServiceRepository;
import com.veldevel.ocp.core.metadb.repo.iam.IdentifiersSet;
import com.veldevel.ocp.core.security.AuthorizationFacade;
import com.veldevel.ocp.support.HostFixtures;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.domain.Pageable;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

@SpringBootTest
class HostOverviewDaoManagerTest {

    @Autowired
    private HostOverviewDaoManager daoManager;
    @Autowired
    private HostFixtures fixtures;
    @Autowired
    private HostServiceRepository serviceRepository;

    @Test
    void hostsRunningANamedServiceWithAuthorizedIdsAsAllowOrDenyList() {
        // A unique name keeps hosts created by other tests in the shared database from matching.
        String name = "p-" + HostFixtures.next();
        long h1 = host(name);
        long h2 = host(name);
        long h3 = host(name + "x");
        // h3's name only starts with the searched name, so its absence shows the match is exact,
        // not a prefix match.
        assertEquals(Set.of(h1, h2), find(name));

        // The field sits on the bean behind any Spring proxy, so the proxy is unwrapped before
        // reflection touches it.
        Object target = AopTestUtils.getUltimateTargetObject(daoManager);
        Object original = ReflectionTestUtils.getField(target, "authorizationFacade");
        // A one-element array lets the anonymous stub read a value the test reassigns later, which
        // a captured local variable could not do.
        IdentifiersSet[] set = new IdentifiersSet[1];
        ReflectionTestUtils.setField(target, "authorizationFacade", new AuthorizationFacade() {
            @Override
            public IdentifiersSet getAuthorizedIdentifiers(String resourceType, String action) {
                return set[0];
            }
        });
        try {
            // A true flag makes the set an allow list: only h1 survives.
            set[0] = new IdentifiersSet(Set.of("" + h1), true);
            assertEquals(Set.of(h1), find(name));
            // A false flag makes the set a deny list: h1 is dropped and h2 remains.
            set[0] = new IdentifiersSet(Set.of("" + h1), false);
            assertEquals(Set.of(h2), find(name));
            // A null set applies no authorization filter.
            set[0] = null;
            assertEquals(Set.of(h1, h2), find(name));
            set[0] = new IdentifiersSet(Set.of("" + h1, "" + h3), true);
            // A null name skips the name filter, so the allow list alone picks h1 and h3 from all
            // OB_PROXY hosts.
            assertEquals(Set.of(h1, h3), find(null));
        } finally {
            // Restoring the original keeps later tests that share this Spring context on the real
            // facade.
            ReflectionTestUtils.setField(target, "authorizationFacade", original);
        }
    }

    private Set<Long> find(String serviceName) {
        return daoManager.findByServiceTypeAndServiceName(OB_PROXY, serviceName, Pageable.unpaged())
                .stream().map(HostOverviewEntity::getId).collect(Collectors.toSet());
    }

    /**
     * Saves an OB_PROXY service on a new ONLINE host and returns that host's id.
     */
    private long host(String serviceName) {
        HostServiceEntity service = new HostServiceEntity();
        service.setType(OB_PROXY);
        service.setName(serviceName);
        service.setHost(fixtures.host(HostStatus.ONLINE));
        return serviceRepository.save(service).getHost().getId();
    }

}

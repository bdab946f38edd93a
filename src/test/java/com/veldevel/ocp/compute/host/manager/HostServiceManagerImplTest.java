/*
 * Checks the service-reservation lifecycle of HostServiceManagerImpl against the shared database.
 * Reserving a service moves a host to ONLINE, versions and names can be updated, and removing the
 * last service returns the host to AVAILABLE. Reservation rules are checked per host kind, and a
 * batch that contains an unreservable host is expected to fail as a whole. The helpers save a
 * software package so a version can come from its id, and fetch a host's first service of a given
 * type.
 */
package com.veldevel.ocp.compute.host.manager;

import static com.veldevel.ocp.core.constant.compute.HostServiceType.ARBITRATION;
import static com.veldevel.ocp.core.constant.compute.HostServiceType.LOG_SERVICE;
import static com.veldevel.ocp.core.constant.compute.HostServiceType.OB_CLUSTER;
import static com.veldevel.ocp.core.constant.compute.HostServiceType.OB_PROXY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.core.constant.compute.HostKind;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostServiceEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.IdcEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.storage.softwarepackage.SoftwarePackageRepository;
import com.veldevel.ocp.storage.softwarepackage.model.SoftwarePackageMeta;
import com.veldevel.ocp.support.HostFixtures;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class HostServiceManagerImplTest {

    @Autowired
    private HostServiceManagerImpl manager;
    @Autowired
    private HostRepository hostRepository;
    @Autowired
    private SoftwarePackageRepository packageRepository;
    @Autowired
    private HostFixtures fixtures;

    @Test
    void reserveUpdateVersionAndUnreserve() {
        long id = fixtures.host(HostStatus.AVAILABLE, fixtures.idc()).getId();
        // The first reservation moves the AVAILABLE host to ONLINE. The package-id overload
        // records the package's version, 4.2.1, on the service.
        assertEquals(HostStatus.ONLINE, manager.reserveHost(id, OB_CLUSTER, "c1:1", pkg("4.2.1")).getStatus());
        assertEquals("4.2.1", service(id, OB_CLUSTER).getVersion());
        // The string-version overload stores "1.0" directly, and no package is given.
        manager.reserveHost(id, OB_PROXY, "p1", "1.0", null);
        assertEquals(Set.of(OB_CLUSTER, OB_PROXY), Set.copyOf(manager.listServiceType(id)));
        assertTrue(manager.isServiceOnHost(OB_PROXY, id));
        assertFalse(manager.isServiceOnHost(LOG_SERVICE, id));

        // The name "C1:1" differs in case from the reserved "c1:1", yet the version is still
        // expected to change. An empty name is likewise accepted for the proxy update below.
        manager.updateServiceVersion(id, OB_CLUSTER, "C1:1", pkg("4.3.0"));
        assertEquals("4.3.0", service(id, OB_CLUSTER).getVersion());
        manager.updateServiceVersion(id, OB_PROXY, "", "2.0", null);
        assertEquals("2.0", service(id, OB_PROXY).getVersion());

        // Removing the proxy leaves the cluster service, so the host stays ONLINE.
        assertEquals(HostStatus.ONLINE, manager.unReserveHost(id, OB_PROXY).getStatus());
        // The name "other" does not match the reserved "c1:1", so the cluster service stays and
        // the host is still ONLINE.
        assertEquals(HostStatus.ONLINE, manager.unReserveHost(id, OB_CLUSTER, "other").getStatus());
        // Removing the last service with its matching name returns the host to AVAILABLE.
        assertEquals(HostStatus.AVAILABLE, manager.unReserveHost(id, OB_CLUSTER, "c1:1").getStatus());
        assertFalse(manager.isAnyServiceOnHost(id));
    }

    @Test
    void reserveSeveralRenameAcrossHostsAndRemoveAll() {
        IdcEntity idc = fixtures.idc();
        long a = fixtures.host(HostStatus.AVAILABLE, idc).getId();
        long b = fixtures.host(HostStatus.ONLINE, idc).getId();
        String name = "p-" + HostFixtures.next();
        // The ids are passed as b then a, but the reserved hosts are expected back as a then b. An
        // ONLINE host can be reserved as well as an AVAILABLE one.
        assertEquals(List.of(a, b), manager.reserveHosts(new ArrayList<>(List.of(b, a)), OB_PROXY, name, "1.0", null)
                .stream().map(Host::getId).toList());

        // The rename applies to every OB_PROXY service with the old name, on both hosts.
        manager.updateServiceName(OB_PROXY, name, name + "x");
        assertEquals(name + "x", service(a, OB_PROXY).getName());
        assertEquals(name + "x", service(b, OB_PROXY).getName());

        manager.reserveHost(a, ARBITRATION, "arb", "1.0", null);
        // The test expects the returned host to report ONLINE after all of its services, proxy and
        // arbitration, are removed.
        assertEquals(HostStatus.ONLINE, manager.removeAllServicesFromHost(manager.nullSafeGet(a)).getStatus());
        assertFalse(manager.isAnyServiceOnHost(a));
    }

    @Test
    void reservationRules() {
        IdcEntity idc = fixtures.idc();
        long id = fixtures.host(HostStatus.AVAILABLE, idc).getId();
        manager.reserveHost(id, OB_CLUSTER, "c:1", "1", null);
        // A second OB_CLUSTER service on the same host is rejected, while two ARBITRATION services
        // on an ordinary host are allowed below.
        assertThrows(UnexpectedException.class, () -> manager.reserveHost(id, OB_CLUSTER, "c:2", "1", null));
        manager.reserveHost(id, ARBITRATION, "a1", "1", null);
        manager.reserveHost(id, ARBITRATION, "a2", "1", null);

        HostEntity container = fixtures.host(HostStatus.AVAILABLE, idc);
        // A DEDICATED_CONTAINER host accepts only one ARBITRATION service.
        container.setKind(HostKind.DEDICATED_CONTAINER);
        long c = hostRepository.save(container).getId();
        manager.reserveHost(c, ARBITRATION, "a1", "1", null);
        assertThrows(UnexpectedException.class, () -> manager.reserveHost(c, ARBITRATION, "a2", "1", null));

        long free = fixtures.host(HostStatus.AVAILABLE, idc).getId();
        long fresh = fixtures.host(HostStatus.NEW, idc).getId();
        assertThrows(IllegalArgumentException.class,
                () -> manager.reserveHosts(new ArrayList<>(List.of(fresh, free)), OB_PROXY, "p", "1", null));
        assertFalse(manager.isAnyServiceOnHost(free));
        assertEquals(HostStatus.AVAILABLE, manager.nullSafeGet(free).getStatus());
    }

    /**
     * Saves package metadata and returns its id, so a reservation by package id can read the
     * version from it.
     */
    private long pkg(String version) {
        SoftwarePackageMeta meta = new SoftwarePackageMeta();
        meta.setName("pkg");
        meta.setVersion(version);
        return packageRepository.save(meta).getId();
    }

    /**
     * Returns the host's first service of the given type and throws if there is none.
     */
    private HostServiceEntity service(long hostId, HostServiceType type) {
        return manager.nullSafeGet(hostId).getServices().stream()
                .filter(s -> s.getType() == type).findFirst().orElseThrow();
    }

}

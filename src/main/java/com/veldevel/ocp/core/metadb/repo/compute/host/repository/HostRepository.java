package com.veldevel.ocp.core.metadb.repo.compute.host.repository;

import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

/**
 * Repository for hosts with IP lookups and queries that return host ids by IDC.
 */
public interface HostRepository extends JpaRepository<HostEntity, Long> {
    /**
     * Empty when no host has this IP and port pair; Spring Data throws if several match.
     */
    Optional<HostEntity> findByInnerIpAddressAndSshPort(String innerIpAddress, Integer sshPort);

    /**
     * Returns a list because hosts on different SSH ports can share an IP.
     */
    List<HostEntity> findByInnerIpAddress(String innerIpAddress);

    List<HostEntity> findAllByInnerIpAddressIn(Collection<String> innerIpAddresses);

    /**
     * Returns only ids, without loading hosts or their eager services.
     */
    @Query("select h.id from HostEntity h where h.idc.id = ?1")
    List<Long> findHostIdByIdcId(Long idcId);

    /**
     * Multi-IDC form of the query above.
     */
    @Query("select h.id from HostEntity h where h.idc.id in ?1")
    List<Long> findHostIdByIdcIds(Collection<Long> idcIds);
}

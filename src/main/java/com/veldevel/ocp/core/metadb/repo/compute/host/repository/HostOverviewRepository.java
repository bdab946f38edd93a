package com.veldevel.ocp.core.metadb.repo.compute.host.repository;

import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostOverviewEntity;

import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;

/**
 * Repository for host overviews, supporting Specification queries such as those built by
 * HostSpecs.
 */
public interface HostOverviewRepository extends JpaRepository<HostOverviewEntity, Long>,
        JpaSpecificationExecutor<HostOverviewEntity> {
    /**
     * Reads host ids from the writable service mapping; the Set collapses a host with several
     * matching rows into one id, ready for HostSpecs.overviewIdIn.
     */
    @Query("select s.host.id from HostServiceEntity s where s.type = ?1 and s.name = ?2")
    Set<Long> findIdByServiceTypeAndServiceName(HostServiceType serviceType, String serviceName);
}

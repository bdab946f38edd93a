/*
 * Spring Data repository for cluster summaries. It finds a cluster by ob cluster id and name, and
 * clears arbitration service links in bulk.
 */
package com.veldevel.ocp.core.metadb.repo.ob.repository;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;

import java.util.Collection;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

public interface ObClusterOverviewRepository extends JpaRepository<ObClusterOverviewEntity, Long> {
    Optional<ObClusterOverviewEntity> findByObClusterIdAndName(Long obClusterId, String name);

    /**
     * A bulk JPQL update that runs straight against the database. It returns the number of rows
     * changed, and it bypasses entities already loaded in the persistence context, which keep
     * their old arbitrationServiceId.
     */
    @Transactional
    @Modifying
    @Query("update ObClusterOverviewEntity c set c.arbitrationServiceId = null where c.arbitrationServiceId in ?1")
    int eraseArbitrationServiceIdIn(Collection<Long> arbitrationServiceIds);
}

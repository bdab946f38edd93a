package com.veldevel.ocp.core.metadb.repo.compute.host.repository;

import com.veldevel.ocp.core.metadb.repo.compute.host.entity.IdcEntity;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

/**
 * Repository for IDCs: lookups by name and region, a paged zoneless listing, and a description
 * update.
 */
public interface IdcRepository extends JpaRepository<IdcEntity, Long> {
    /**
     * Empty when absent; Spring Data throws if several IDCs share the name.
     */
    Optional<IdcEntity> findByName(String name);

    boolean existsByName(String name);

    /**
     * Resolves region.id through the property path and loads whole IDC rows.
     */
    List<IdcEntity> findIdcsByRegionId(Long regionId);

    /**
     * Same filter as the method above, but returns only ids.
     */
    @Query("select i.id from IdcEntity i where i.region.id = ?1")
    List<Long> findIdcIdsByRegionId(Long regionId);

    /**
     * IDCs not related to any availability zone.
     */
    @Query("select i from IdcEntity i where not exists "
            + "(select r.id from AzoneIdcRelationEntity r where r.idcId = i.id)")
    Page<IdcEntity> findNonAzone(Pageable pageable);

    /**
     * Bulk JPQL update that returns the number of rows changed, 0 for an unknown id.
     * clearAutomatically empties the persistence context afterwards, so a later find reads the new
     * description instead of a stale cached entity.
     */
    @Transactional
    @Modifying(clearAutomatically = true)
    @Query("update IdcEntity i set i.description = ?2 where i.id = ?1")
    int updateDescription(long id, String description);
}

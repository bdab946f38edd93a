package com.veldevel.ocp.core.metadb.repo.compute.host.repository;

import com.veldevel.ocp.core.metadb.repo.compute.host.entity.RegionEntity;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

/**
 * Repository for regions: lookups by name, singly or in batches, and a description update.
 */
public interface RegionRepository extends JpaRepository<RegionEntity, Long> {
    /**
     * Empty when absent; Spring Data throws if several regions share the name.
     */
    Optional<RegionEntity> findByName(String name);

    boolean existsByName(String name);

    /**
     * Names with no region are skipped, so the result can be shorter than the input.
     */
    @Query("select r from RegionEntity r where r.name in ?1")
    List<RegionEntity> findByNames(List<String> names);

    /**
     * Returns rows changed, 0 for an unknown id; the context is cleared so later reads see the new
     * description.
     */
    @Transactional
    @Modifying(clearAutomatically = true)
    @Query("update RegionEntity r set r.description = ?2 where r.id = ?1")
    int updateDescription(long id, String description);
}

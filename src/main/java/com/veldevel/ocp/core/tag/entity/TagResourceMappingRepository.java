/*
 * Queries and deletes for tag mappings. Spring Data derives each one from its method name, so
 * renaming a method or a matched field changes the query.
 */
package com.veldevel.ocp.core.tag.entity;

import com.veldevel.ocp.core.metadb.repo.tag.TagResourceType;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TagResourceMappingRepository extends JpaRepository<TagResourceMappingEntity, Long> {

    List<TagResourceMappingEntity> findByResourceTypeAndResourceIdIn(TagResourceType type, Collection<Long> ids);

    boolean existsByResourceTypeAndResourceIdAndTagId(TagResourceType type, Long resourceId, Long tagId);

    void deleteByResourceTypeAndResourceId(TagResourceType type, Long resourceId);

    void deleteByResourceTypeAndResourceIdAndTagIdIn(TagResourceType type, Long resourceId, Collection<Long> tagIds);

}

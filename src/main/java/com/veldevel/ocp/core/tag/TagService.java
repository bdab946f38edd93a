/*
 * Reads and changes the links between tags and resources of a given type, which are kept as
 * mapping rows. Lookups turn mapping entities into model objects that carry a copy of the tag's
 * id, key and value. Each write method runs in one transaction, so a runtime failure partway
 * through undoes the rows already added or removed by that call.
 */
package com.veldevel.ocp.core.tag;

import com.veldevel.ocp.core.metadb.repo.tag.TagResourceType;
import com.veldevel.ocp.core.tag.entity.TagEntity;
import com.veldevel.ocp.core.tag.entity.TagRepository;
import com.veldevel.ocp.core.tag.entity.TagResourceMappingEntity;
import com.veldevel.ocp.core.tag.entity.TagResourceMappingRepository;
import com.veldevel.ocp.core.tag.model.Tag;
import com.veldevel.ocp.core.tag.model.TagResourceMapping;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TagService {

    @Autowired
    private TagRepository tagRepository;
    @Autowired
    private TagResourceMappingRepository mappingRepository;

    public List<TagResourceMapping> findTagMappingByResourceIdAndType(List<Long> resourceIds, TagResourceType type) {
        // Each mapping is copied into a TagResourceMapping whose Tag holds the tag's id, key and
        // value, so callers never hold an entity.
        return mappingRepository.findByResourceTypeAndResourceIdIn(type, resourceIds).stream()
                .map(m -> {
                    TagEntity t = m.getTag();
                    return new TagResourceMapping(m.getId(), new Tag(t.getId(), t.getKey(), t.getValue()),
                            m.getResourceId(), m.getResourceType());
                })
                .collect(Collectors.toList());
    }

    @Transactional
    public void deleteAllByResourceIdAndType(long resourceId, TagResourceType type) {
        // Removes every mapping of the resource whatever its tag. A resource with no mappings is
        // left as it is.
        mappingRepository.deleteByResourceTypeAndResourceId(type, resourceId);
    }

    /**
     * Maps each tag to the resource; tags already mapped are skipped. An unknown tag id fails on the
     * mapping's foreign key.
     */
    @Transactional
    public void doTag(List<Long> tagIds, Long resourceId, TagResourceType type) {
        // Each tag costs one exists query and, when the mapping is new, one insert.
        for (Long tagId : tagIds) {
            if (!mappingRepository.existsByResourceTypeAndResourceIdAndTagId(type, resourceId, tagId)) {
                TagResourceMappingEntity mapping = new TagResourceMappingEntity();
                // A reference is enough here, since the mapping row only needs the tag's id for
                // its foreign key.
                mapping.setTag(tagRepository.getReferenceById(tagId));
                mapping.setResourceId(resourceId);
                mapping.setResourceType(type);
                mappingRepository.save(mapping);
            }
        }
    }

    @Transactional
    public void unTag(List<Long> tagIds, Long resourceId, TagResourceType type) {
        // An empty list returns at once, so no delete runs. Listed tags that are not mapped to the
        // resource are simply not found.
        if (!tagIds.isEmpty()) {
            mappingRepository.deleteByResourceTypeAndResourceIdAndTagIdIn(type, resourceId, tagIds);
        }
    }

}

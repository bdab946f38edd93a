/*
 * Static helpers over tag data. One groups tag mappings into a list of tags per resource. The
 * other picks the distinct tag ids of the requests that carry a given action.
 */
package com.veldevel.ocp.core.tag;

import com.veldevel.ocp.core.metadb.repo.tag.TagResourceAction;
import com.veldevel.ocp.core.tag.model.Tag;
import com.veldevel.ocp.core.tag.model.TagResourceMapping;
import com.veldevel.ocp.core.tag.param.ResourceTagRequest;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class TagHelper {

    private TagHelper() {
    }

    /**
     * Resources with no mapping get no key, and tags keep their input order, so mappings (r1,a),
     * (r2,b), (r1,c) give {r1:[a,c], r2:[b]}. A null resource id makes groupingBy throw.
     */
    public static Map<Long, List<Tag>> getResourceId2TagsMap(List<TagResourceMapping> mappings) {
        return mappings.stream().collect(Collectors.groupingBy(TagResourceMapping::getResourceId,
                Collectors.mapping(TagResourceMapping::getTag, Collectors.toList())));
    }

    public static List<Long> getTagIds(List<ResourceTagRequest> requests, TagResourceAction action) {
        // Duplicate tag ids keep only their first occurrence, in request order.
        return requests.stream().filter(r -> r.getAction() == action).map(ResourceTagRequest::getTagId)
                .distinct().collect(Collectors.toList());
    }

}

/*
 * A plain copy of a mapping row that holds the Tag model rather than the entity. TagService builds
 * it and TagHelper groups it by resource id.
 */
package com.veldevel.ocp.core.tag.model;

import com.veldevel.ocp.core.metadb.repo.tag.TagResourceType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TagResourceMapping {

    private Long id;
    private Tag tag;
    private Long resourceId;
    private TagResourceType resourceType;

}

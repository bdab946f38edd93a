/*
 * One requested change to a resource's tags: a tag id and an action, which TagHelper filters on to
 * collect tag ids.
 */
package com.veldevel.ocp.core.tag.param;

import com.veldevel.ocp.core.metadb.repo.tag.TagResourceAction;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ResourceTagRequest {

    private Long tagId;
    private TagResourceAction action;

}

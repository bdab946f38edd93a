/*
 * The two actions of a tag operation on a resource.
 */
package com.veldevel.ocp.core.metadb.repo.tag;

public enum TagResourceAction {
    TAG,
    UNTAG
}

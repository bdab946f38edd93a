/*
 * Kinds of resource that tags can be put on; hosts only.
 */
package com.veldevel.ocp.core.metadb.repo.tag;

public enum TagResourceType {
    HOST
}

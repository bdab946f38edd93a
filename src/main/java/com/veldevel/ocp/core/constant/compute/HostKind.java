/*
 * The two kinds of host: a physical machine or a dedicated container.
 */
package com.veldevel.ocp.core.constant.compute;

public enum HostKind {
    PHYSICAL_MACHINE,
    DEDICATED_CONTAINER
}

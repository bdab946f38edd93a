package com.veldevel.ocp.core.constant.iam;

/**
 * Resource kind enum whose only constant is HOST.
 */
public enum ResourceType {
    HOST
}

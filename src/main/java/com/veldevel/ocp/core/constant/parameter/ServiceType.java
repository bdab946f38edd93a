package com.veldevel.ocp.core.constant.parameter;

/**
 * Service kind enum whose only constant is HOST.
 */
public enum ServiceType {
    HOST
}

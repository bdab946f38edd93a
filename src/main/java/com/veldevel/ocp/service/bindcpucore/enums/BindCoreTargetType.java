/*
 * The two target kinds for CPU core binding, OB and OB_PROXY.
 */
package com.veldevel.ocp.service.bindcpucore.enums;

public enum BindCoreTargetType {
    OB,
    OB_PROXY
}

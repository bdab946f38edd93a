package com.veldevel.ocp.core.constant;

public interface OcpConstant {
    // the VPC of hosts reached directly, without a proxy
    Long SYSTEM_VPC_ID = 1L;
}

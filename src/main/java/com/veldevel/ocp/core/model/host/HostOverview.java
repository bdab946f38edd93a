/*
 * Detailed host view in which related IDC, type, region and VPC records are flattened into id,
 * name and description fields, with hardware facts nested in hardwareConfig.
 */
package com.veldevel.ocp.core.model.host;

import com.veldevel.ocp.core.constant.compute.HostStatus;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Data;

@Data
public class HostOverview {

    private Long id;
    private String name;
    private String description;
    private String alias;
    private String serialNumber;
    private String operatingSystem;
    private String operatingSystemRelease;
    private String operatingSystemVersion;
    private String architecture;
    private String innerIpAddress;
    private Integer sshPort;
    private String kind;
    private List<String> publishPorts;
    private HostStatus status;
    private List<ServiceSummary> services;
    private Long idcId;
    private String idcName;
    private String idcDescription;
    private Long typeId;
    private String typeName;
    private String typeDescription;
    private Long regionId;
    private String regionName;
    private String regionDescription;
    private Long vpcId;
    private String vpcName;
    private OffsetDateTime createTime;
    private OffsetDateTime updateTime;
    private HardwareConfig hardwareConfig;

}

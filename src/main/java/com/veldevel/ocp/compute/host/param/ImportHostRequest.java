/*
 * Request to import an existing host. Region, IDC, host type and VPC are given by name, with vpcId
 * as a further field. Agent access can come as a username and password and as a credentialId.
 * Status and rpmVersion are also supplied by the caller.
 */
package com.veldevel.ocp.compute.host.param;

import com.veldevel.ocp.core.constant.compute.HostKind;
import com.veldevel.ocp.core.constant.compute.HostStatus;

import java.util.List;

import lombok.Data;

@Data
public class ImportHostRequest {

    private String innerIpAddress;
    private Integer sshPort;
    private String serialNumber;
    private String hostname;
    private String operatingSystem;
    private String architecture;
    private HostKind kind;
    private List<String> publishPorts;
    private String description;
    private String ioPerformance;
    private String regionName;
    private String idcName;
    private String idcDescription;
    private String hostTypeName;
    private String vpcName;
    private Long vpcId;
    private HostStatus status;
    private String agentUsername;
    private String agentPassword;
    private Long credentialId;
    private String rpmVersion;

}

/*
 * Mutable view of a host's agent assembled by HostAgentService: version, package id, home path and
 * processes.
 */
package com.veldevel.ocp.compute.agent.model;

import java.util.List;

import lombok.Data;

@Data
public class HostAgent {

    private String version;
    // <= 0: no package recorded
    private long softwarePackageId;
    private String homePath;
    private List<HostAgentProcess> processes;

}

/*
 * Mutable pair of a process's start command and its ports text, copied from a host process row.
 */
package com.veldevel.ocp.compute.agent.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class HostAgentProcess {

    private String startCommand;
    // the process's inner RPC port
    private String ports;

}

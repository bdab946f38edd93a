/*
 * Details of a failed SSH probe: a message plus optional connection settings, command and exit
 * status; exitStatus is boxed and may be null.
 */
package com.veldevel.ocp.compute.host.model;

import com.veldevel.ocp.executor.internal.connector.ConnectProperties;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class HostSshConnectDiagnosis {

    private ConnectProperties connectProperties;
    private String errorMessage;
    private String command;
    private Integer exitStatus;

}

/*
 * Request to create or replace a credential; name, description and target type are written for
 * every type, and the property that does not match the type is not read.
 */
package com.veldevel.ocp.service.credential.param;

import com.veldevel.ocp.core.constant.credential.AccessTargetType;

import lombok.Data;

/**
 * An AGENT credential takes agentCredentialProperty, a HOST credential sshCredentialProperty.
 */
@Data
public class CreateCredentialParam {

    private String name;
    private String description;
    private AccessTargetType targetType;
    private AgentCredentialProperty agentCredentialProperty;
    private SshCredentialProperty sshCredentialProperty;

}

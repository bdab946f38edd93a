/*
 * API model of a credential, whose secret is split into an SSH part and an agent part.
 */
package com.veldevel.ocp.core.model.credential;

import com.veldevel.ocp.core.constant.credential.AccessTargetType;

import lombok.Data;

@Data
public class Credential {

    private Long id;
    private String name;
    private String description;
    private AccessTargetType targetType;
    private SshSecret sshSecret;
    private AgentSecret agentSecret;

}

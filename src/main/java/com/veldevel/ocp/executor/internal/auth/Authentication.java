/*
 * Pairs one host's SSH and HTTP credentials; SshExecutor reads sshAuth and AgentExecutor reads
 * httpAuth.
 */
package com.veldevel.ocp.executor.internal.auth;

import com.veldevel.ocp.common.auth.http.HttpAuthentication;
import com.veldevel.ocp.common.auth.ssh.SshAuthentication;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class Authentication {
    private final SshAuthentication sshAuth;
    private final HttpAuthentication httpAuth;
}

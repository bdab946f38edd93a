/*
 * Runs as one host-task step: it reads the host id from the context, hands a generated login to
 * the credential manager and puts nothing back into the context.
 */
package com.veldevel.ocp.service.task.business.host;

import com.veldevel.ocp.compute.host.manager.HostCredentialManagerImpl;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Task;
import com.veldevel.ocp.core.util.BeanUtils;

import java.util.UUID;

/**
 * Stores a new random user and password as the host's agent credential.
 */
public class CreateAgentCredentialTask extends Task {

    @Override
    public void run(Context context) {
        // The user is "agent_" plus the first 8 characters of a random UUID, 14 characters in all.
        // The password is a second UUID with its 4 hyphens removed, 32 hex characters.
        BeanUtils.getBean(HostCredentialManagerImpl.class).createOcpAgentCredential(HostTaskSupport.hostId(context),
                "agent_" + UUID.randomUUID().toString().substring(0, 8),
                UUID.randomUUID().toString().replace("-", ""));
    }

}

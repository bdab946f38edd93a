package com.veldevel.ocp.service.task.business.host;

import com.veldevel.ocp.compute.host.manager.HostCredentialManagerImpl;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Task;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.service.compute.AgentInstallationTaskService;
import com.veldevel.ocp.service.compute.HostDaoManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

/**
 * Binds the host's SSH credential and checks that it logs in, then that the agent ports are free
 * on the host's address. Ports missing from the context are the default ones, put into it for later steps.
 */
@Slf4j
public class PreCreateHostCheckTask extends Task {

    @Override
    public void run(Context context) {
        long hostId = HostTaskSupport.hostId(context);
        HostCredentialManagerImpl credentialManager = BeanUtils.getBean(HostCredentialManagerImpl.class);
        credentialManager.updateCredential(hostId, credentialManager.nullSafeGetByCredentialId(
                Long.valueOf(context.get(ContextKey.HOST_CREDENTIAL_ID))));
        HostEntity host = BeanUtils.getBean(HostDaoManager.class).findHostEntity(hostId);
        credentialManager.checkIsHostCredentialLegal(host);

        AgentInstallationTaskService agentService = BeanUtils.getBean(AgentInstallationTaskService.class);
        List<Integer> occupied = Stream.of(
                        port(context, ContextKey.OCP_MANAGER_AGENT_HTTP_PORT, agentService.getDefaultMgrPort()),
                        port(context, ContextKey.OCP_MONITOR_AGENT_HTTP_PORT, agentService.getDefaultMonPort()))
                .filter(port -> isListening(hostId, host.getInnerIpAddress(), port))
                .collect(Collectors.toList());
        ExceptionUtils.unExpected(occupied.isEmpty(),
                "Agent ports already in use on host " + host.getInnerIpAddress() + ": " + occupied);
        log.info("Host {} checked: SSH login works, agent ports are free", host.getInnerIpAddress());
    }

    private static int port(Context context, ContextKey key, int defaultPort) {
        if (context.get(key) == null) {
            context.put(key, String.valueOf(defaultPort));
        }
        return Integer.parseInt(context.get(key));
    }

    // a socket in LISTEN state (0A) on the port, bound to any address or to the host's, IPv4 (also
    // IPv4-mapped) or IPv6; /proc/net shows an address as 32-bit words in host (little-endian) byte order
    private static boolean isListening(long hostId, String ip, int port) {
        String address;
        try {
            byte[] bytes = InetAddress.getByName(ip).getAddress();
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < bytes.length; i++) {
                hex.append(String.format("%02X", bytes[i / 4 * 4 + 3 - i % 4]));
            }
            address = (bytes.length == 4 ? "(0{16}FFFF0000)?" : "") + hex;
        } catch (UnknownHostException e) {
            address = "[0-9A-F]+";
        }
        return Integer.parseInt(HostTaskSupport.ssh(hostId, String.format("cat /proc/net/tcp /proc/net/tcp6"
                + " 2>/dev/null | grep -ciE ': (0+|%s):%04X [0-9A-F]+:[0-9A-F]+ 0A ' || true", address, port))) > 0;
    }

}

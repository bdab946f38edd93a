/*
 * Host-level operations for the compute layer: finding the mgragent RPC port among a host's agent
 * processes, running one-off password SSH commands, collecting host info through an SSH executor,
 * measuring clock offset, and reading or refreshing a host's stored hardware config. Host rows are
 * loaded through nullSafeGet, which throws NotFoundException for unknown ids, so the methods using
 * it never see a null entity. updateHardwareConfig merges a HostInfoResult into the existing or a
 * fresh HardwareConfig and writes back only when applyHardwareConfigUpdate reports a change. The
 * deprecated SSH methods all funnel into the six-argument executeSshCommand.
 */
package com.veldevel.ocp.compute.host.manager;

import com.veldevel.ocp.common.ssh.SshChannel;
import com.veldevel.ocp.common.ssh.SshResult;
import com.veldevel.ocp.common.ssh.SshUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.compute.agent.model.HostAgent;
import com.veldevel.ocp.compute.agent.model.HostAgentProcess;
import com.veldevel.ocp.compute.host.HostManager;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.compute.host.util.RpcPortFinder;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;
import com.veldevel.ocp.core.model.credential.SshSecret;
import com.veldevel.ocp.core.model.host.HardwareConfig;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.task.util.ClockDiff;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.executor.executor.SshExecutor;
import com.veldevel.ocp.executor.model.compute.HostInfo;
import com.veldevel.ocp.executor.model.compute.HostInfoResult;
import com.veldevel.ocp.service.task.util.Beans;
import com.veldevel.ocp.service.task.util.TaskTimeoutUtils;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class HostManagerImpl implements HostManager {

    private static final String SHELL_COMMAND_HOSTNAME = "hostname";
    private static final String SHELL_COMMAND_UNAME = "uname -r";
    private static final String ARCH_X86_64 = "x86_64";
    private static final String CPU_FLAG_AVX2 = "avx2";

    @Autowired
    private HostRepository hostRepository;

    @Autowired
    private PropertyManager propertyManager;
    @Autowired
    private RemoteExecutorFactory remoteExecutorFactory;

    @Override
    public String findMgragentPort(long hostId, Collection<String> publishPorts) {
        HostAgent hostAgent = Beans.hostAgentService().getHostAgentByHostId(hostId);
        // Any process whose start command contains "ocp_mgragent" qualifies; with several matches,
        // findAny leaves which one is picked unspecified.
        Optional<HostAgentProcess> processOptional = hostAgent.getProcesses().stream()
                .filter(process -> StringUtils.contains(process.getStartCommand(), "ocp_mgragent"))
                .findAny();
        // The presence check has to come before get() below, which throws NoSuchElementException
        // on an empty Optional.
        ExceptionUtils.notFound(processOptional.isPresent(), "OCP mgragent", "hostId=" + hostId);
        return RpcPortFinder.findRpcPort(processOptional.get().getPorts(), publishPorts);
    }

    @Override
    @Deprecated
    public String executeSshCommand(String host, int port, String username, String password, String command) {
        // The timeout comes from the remote-command default timeout property, unboxed to int and
        // widened to the long parameter.
        return executeSshCommand(host, port, username, password, command,
                propertyManager.getRemoteCommandDefaultTimeout().intValue());
    }

    @Deprecated
    public String executeSshCommand(String host, int port, String username, String password, String command, long timeoutMillis) {
        String output = "N/A";
        // try-with-resources closes the channel on success and on every failure path, including
        // the exit-status exception below.
        try (SshChannel channel = SshUtils.createChannel(host, port, username, password)) {
            // This fixed connect timeout is separate from the command timeout, which goes through
            // normalizeCommandTimeout.
            channel.connect(2000);
            SshResult result = SshUtils.executeCommand(channel, command, normalizeCommandTimeout(timeoutMillis));
            // A non-zero exit status is raised inside the try, so it is caught below and reported
            // the same way as a connection failure.
            if (0 != result.getExitStatus()) {
                throw new RuntimeException("command exit status not 0");
            }
            // Trimming drops the trailing newline of shell output, e.g. "node1\n" becomes "node1".
            output = result.getOut().trim();
        } catch (Exception e) {
            log.debug("SSH testConnection failed: {} on {}@{}:{}. Root cause {}, error {}.",
                    command, username, host, port, e.getCause(), e.getMessage());
            // The reported cause is e.getCause(), which is null for the exit-status
            // RuntimeException above because it was built from a message only; the exception type
            // is the project's IllegalArgumentException, not java.lang's.
            ExceptionUtils.throwException(com.veldevel.ocp.core.exception.IllegalArgumentException.class,
                    ErrorCodes.COMPUTE_HOST_TEST_CONNECTION_FAILED, username, host, port, e.getCause());
        }
        return output;
    }

    @Override
    @Deprecated
    public String getHostName(String hostIpAddr, int sshPort, String username, String password) {
        return executeSshCommand(hostIpAddr, sshPort, username, password, SHELL_COMMAND_HOSTNAME);
    }

    @Override
    @Deprecated
    public String getOperatingSystem(String hostIpAddr, int sshPort, String username, String password) {
        // uname -r prints the kernel release, so that string is what is returned.
        return executeSshCommand(hostIpAddr, sshPort, username, password, SHELL_COMMAND_UNAME);
    }


    @Override
    public HostInfo getHostInfo(Long vpcId, String hostIpAddr, int sshPort, SshSecret sshSecret) {
        Integer timeout = propertyManager.getRemoteCommandDefaultTimeout();
        // A new executor is built on each call for the given VPC, address, port and secret; the
        // property timeout is handed to it unchanged.
        SshExecutor sshExecutor = remoteExecutorFactory.createSshExecutor(vpcId, hostIpAddr, sshPort, sshSecret);
        return sshExecutor.getHostInfo(timeout);
    }

    @Override
    public Optional<Long> getServerClockDiff(HostEntity entity) {
        // Measured with ICMP timestamps against the inner IP; an empty result from ClockDiff stays
        // an empty Optional.
        return ClockDiff.diffWithIcmpTimestamp(entity.getInnerIpAddress())
                .map(ClockDiff.ClockDiffResult::getDeltaMillis);
    }

    @Override
    public String getInnerIpAddress(Long hostId) {
        HostEntity host = nullSafeGet(hostId);
        return host.getInnerIpAddress();
    }

    @Override
    public void updateHardwareConfig(long hostId, HostInfoResult result) {
        HostEntity host = nullSafeGet(hostId);
        // HardwareConfig 可能为空
        HardwareConfig hardwareConfig = Optional.ofNullable(host.getHardwareConfig()).orElseGet(HardwareConfig::new);
        // The config object is modified in place; the return value only says whether anything
        // differed.
        boolean needUpdate = applyHardwareConfigUpdate(hardwareConfig, result, host.getArchitecture());
        // When nothing changed, a freshly created HardwareConfig is never attached to the host, so
        // the stored value stays null.
        if (!needUpdate) {
            log.info("HardwareConfig no change: hostId={}, skip update", hostId);
            return;
        }
        host.setHardwareConfig(hardwareConfig);
        // saveAndFlush writes the change to the database immediately rather than at transaction
        // end.
        hostRepository.saveAndFlush(host);
    }

    /**
     * 应用硬件配置更新,如果内容有变更,返回true.
     *
     * @param config 需要被刷新的config对象
     * @param result hostinfo-executor 拿到的刷新hardwareConfig
     * @param architecture 本机器架构
     * @return boolean
     */
    private boolean applyHardwareConfigUpdate(HardwareConfig config, HostInfoResult result, String architecture) {
        boolean updated = false;
        // Objects.equals tolerates nulls on either side, so a null range in the result replaces a
        // stored non-null range.
        if (!Objects.equals(config.getOnlineCpuCoreRange(), result.getOnlineCpuCoreRange())) {
            config.setOnlineCpuCoreRange(result.getOnlineCpuCoreRange());
            updated = true;
        }
        // AVX2 support is evaluated only on x86_64; on other architectures the stored
        // avx2Supported value is left as it was.
        if (ARCH_X86_64.equals(architecture)) {
            List<String> cpuFlags = result.getCpuFlags();
            // A null flag list counts as unsupported; e.g. flags ["sse4_2", "avx2"] give true, and
            // ["sse4_2"] gives false.
            boolean avx2Supported = cpuFlags != null && cpuFlags.contains(CPU_FLAG_AVX2);
            // The stored value is compared as a boxed Boolean, so a null stored value against
            // false counts as a change and the first refresh writes false.
            if (!Objects.equals(config.getAvx2Supported(), avx2Supported)) {
                config.setAvx2Supported(avx2Supported);
                updated = true;
            }
        }
        return updated;
    }

    @Override
    public HardwareConfig getHardwareConfig(long hostId) {
        HostEntity host = nullSafeGet(hostId);
        // Returns null when the host has no stored hardware config.
        return Optional.ofNullable(host)
                .map(HostEntity::getHardwareConfig)
                .orElse(null);
    }

    private HostEntity nullSafeGet(long id) throws NotFoundException {
        // The error carries the entity's simple class name and the requested id.
        return hostRepository.findById(id).orElseThrow(() -> ExceptionUtils.newException(NotFoundException.class,
                ErrorCodes.COMMON_NOT_FOUND, HostEntity.class.getSimpleName(), id));
    }

    private long normalizeCommandTimeout(long originalTimeout) {
        // 将原始超时换算为 SSH 远程命令使用的 RPC 超时
        return TaskTimeoutUtils.rpcTimeoutSeconds((int) originalTimeout);
    }

}

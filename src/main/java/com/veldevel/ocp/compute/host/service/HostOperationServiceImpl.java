/*
 * Performs operations on a managed host by sending requests to the agent running there, covering
 * package install and removal, file download and extraction, process lookup and stopping, and disk
 * and IO checks. Most methods get an AgentExecutor for the host id from the factory, build one
 * request and return the agent's reply. Download, install and extract calls instead go through
 * AgentAsyncTaskHelper, after setting a newly generated task token on the request. The RPM flow
 * chains two steps: the download returns the file's path on the host, and that path becomes the
 * file to install. The disk and IO checks read agent data and throw coded errors through
 * ExceptionUtils when a threshold is not met.
 */
package com.veldevel.ocp.compute.host.service;

import com.google.common.annotations.VisibleForTesting;
import com.veldevel.ocp.common.unit.DataSize;
import com.veldevel.ocp.common.util.hash.ResolvedChecksum;
import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.compute.host.manager.HostManagerImpl;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.compute.request.OperationObShellProcessRequest;
import com.veldevel.ocp.executor.model.file.BasicFileInfo;
import com.veldevel.ocp.executor.model.file.HostDirectoryPermission;
import com.veldevel.ocp.executor.model.file.HostDirectoryPermissionCheckResult;
import com.veldevel.ocp.executor.model.file.RealPath;
import com.veldevel.ocp.executor.model.file.RemoteFileAccessInfo;
import com.veldevel.ocp.executor.model.file.request.CheckDirectoryPermissionRequest;
import com.veldevel.ocp.executor.model.file.request.DownloadFileRequest;
import com.veldevel.ocp.executor.model.file.request.GetFileExistsRequest;
import com.veldevel.ocp.executor.model.file.request.GetRealPathRequest;
import com.veldevel.ocp.executor.model.file.request.RemoveFilesRequest;
import com.veldevel.ocp.executor.model.ob.IoBenchOutput;
import com.veldevel.ocp.executor.model.ob.IoBenchStair;
import com.veldevel.ocp.executor.model.pkg.ExtractPackageResult;
import com.veldevel.ocp.executor.model.pkg.GetPackageInfoResult;
import com.veldevel.ocp.executor.model.pkg.InstallPackageResult;
import com.veldevel.ocp.executor.model.pkg.PackageInfo;
import com.veldevel.ocp.executor.model.pkg.UninstallPackageResult;
import com.veldevel.ocp.executor.model.pkg.request.ExtractPackageRequest;
import com.veldevel.ocp.executor.model.pkg.request.GetPackageInfoRequest;
import com.veldevel.ocp.executor.model.pkg.request.InstallPackageRequest;
import com.veldevel.ocp.executor.model.pkg.request.UninstallPackageRequest;
import com.veldevel.ocp.executor.model.process.GetProcessInfoResult;
import com.veldevel.ocp.executor.model.process.ProcessInfo;
import com.veldevel.ocp.executor.model.process.request.CheckProcessExistsRequest;
import com.veldevel.ocp.executor.model.process.request.GetProcessInfoRequest;
import com.veldevel.ocp.executor.model.process.request.SetProcessOomScoreAdjRequest;
import com.veldevel.ocp.executor.model.process.request.StopProcessRequest;
import com.veldevel.ocp.executor.model.system.DiskUsage;
import com.veldevel.ocp.executor.model.system.UserInfo;
import com.veldevel.ocp.executor.model.system.request.CheckCommandExistsRequest;
import com.veldevel.ocp.executor.model.system.request.CheckUserExistsRequest;
import com.veldevel.ocp.executor.model.system.request.GetDiskUsageRequest;
import com.veldevel.ocp.service.task.util.AgentAsyncTaskHelper;
import com.veldevel.ocp.storage.object.model.ObjectStorageMeta;
import com.veldevel.ocp.storage.softwarepackage.BuiltInFileService;
import com.veldevel.ocp.storage.softwarepackage.PackageChecksumResolver;
import com.veldevel.ocp.storage.softwarepackage.SoftwarePackageService;
import com.veldevel.ocp.storage.softwarepackage.model.SoftwarePackageMeta;

import jakarta.annotation.Nullable;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Holds no state of its own beyond the injected collaborators, so calls for different hosts do not
 * share data inside this class.
 */
@Slf4j
@Service
public class HostOperationServiceImpl implements HostOperationService {

    /**
     * The path of built-in files in the agent.
     */
    private static final String BUILT_IN_FILE_DIR = "built-in";

    @Autowired
    private RemoteExecutorFactory remoteExecutorFactory;
    @Autowired
    private SoftwarePackageService softwarePackageService;
    @Autowired
    private BuiltInFileService builtInFileService;
    @Autowired
    private HostManagerImpl hostManager;

    /**
     * Builds a relative target path under the built-in directory, for example "agent.sh" gives
     * "built-in/agent.sh" with the separator of the JVM running this code.
     */
    private static String getBuiltInFilePath(String fileName) {
        return Paths.get(BUILT_IN_FILE_DIR, fileName).toString();
    }

    /**
     * Paths drops the trailing slash, so "rpms/" with "foo.rpm" gives "rpms/foo.rpm", a relative
     * path with no leading slash.
     */
    private static String getRpmFilePath(String fileName) {
        return Paths.get("rpms/", fileName).toString();
    }

    @Override
    public HostDirectoryPermissionCheckResult checkDirectoryPermission(long hostId, String directory, String user,
            HostDirectoryPermission permission) {
        // Checks the directory itself, not only its nearest existing ancestor.
        return checkDirectoryPermission(hostId, directory, user, permission, false);
    }

    @Override
    public HostDirectoryPermissionCheckResult checkDirectoryPermission(long hostId, String directory, String user,
            HostDirectoryPermission permission, boolean onlyExistingAncestor) {
        // The request carries the directory, user, permission and ancestor flag, and the agent's
        // check result is returned as is.
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
        CheckDirectoryPermissionRequest request = CheckDirectoryPermissionRequest.builder()
                .directory(directory)
                .user(user)
                .permission(permission)
                .onlyExistingAncestor(onlyExistingAncestor)
                .build();
        return agentExecutor.checkDirectoryPermission(request);
    }

    @Override
    public InstallPackageResult downloadAndInstallRpm(Long hostId, SoftwarePackageMeta softwarePackageMeta) {
        // Installs with no install path, and the three-argument overload then passes force as
        // false.
        return this.downloadAndInstallRpm(hostId, softwarePackageMeta, null);
    }

    @Override
    public InstallPackageResult downloadAndInstallRpm(Long hostId, SoftwarePackageMeta softwarePackageMeta,
            @Nullable String installPath) {
        // The download must finish first, because its returned host path is the file handed to the
        // install step.
        String filePath = this.downloadRpm(hostId, softwarePackageMeta);
        return this.installRpm(hostId, softwarePackageMeta, filePath, installPath, false);
    }

    @Override
    public InstallPackageResult downloadAndInstallRpm(Long hostId,
            SoftwarePackageMeta softwarePackageMeta,
            @Nullable String installPath,
            boolean force) {
        // Same chain as the overload above, but the caller's force flag reaches the install
        // request.
        String filePath = this.downloadRpm(hostId, softwarePackageMeta);
        return this.installRpm(hostId, softwarePackageMeta, filePath, installPath, force);
    }

    @Override
    public String downloadBuiltInFile(long hostId, String fileName) {
        // The request carries the host-reachable URL, the target under the built-in directory and
        // the expected checksum.
        DownloadFileRequest downloadFileRequest = buildDownloadBuiltInFileRequest(hostId, fileName);

        // Each call gets its own token, which is logged and set on the request before the async
        // helper receives it.
        String token = AgentAsyncTaskHelper.generateToken();
        log.info("[downloadBuiltInFile]: generate agent async task token:{}", token);
        downloadFileRequest.setTaskToken(token);

        BasicFileInfo downloadResult = AgentAsyncTaskHelper.downloadFile(downloadFileRequest, hostId);
        // Returns the path that the agent reports for the downloaded file, not the requested
        // target string.
        return downloadResult.getPath();
    }

    /**
     * Public but not part of the interface; both install-after-download overloads call it, and it
     * mirrors downloadBuiltInFile but targets the rpms directory.
     */
    public String downloadRpm(Long hostId, SoftwarePackageMeta softwarePackageMeta) {
        DownloadFileRequest downloadFileRequest = buildDownloadRpmRequest(hostId, softwarePackageMeta);

        String token = AgentAsyncTaskHelper.generateToken();
        log.info("[downloadRpm]: generate agent async task token:{}", token);
        downloadFileRequest.setTaskToken(token);

        BasicFileInfo downloadResult = AgentAsyncTaskHelper.downloadFile(downloadFileRequest, hostId);
        return downloadResult.getPath();
    }

    /**
     * The URL is built for the given host, while the checksum comes from the object storage entry
     * found by file name, so both lookups must find the same file.
     */
    private DownloadFileRequest buildDownloadBuiltInFileRequest(long hostId, String fileName) {
        String url = builtInFileService.getBuiltInFileDownloadUrlInHost(hostId, fileName);
        ObjectStorageMeta objectStorageMeta = builtInFileService.getFileByName(fileName);
        ResolvedChecksum resolvedChecksum = PackageChecksumResolver.resolve(objectStorageMeta);
        return DownloadFileRequest.builder()
                .source(RemoteFileAccessInfo.url(url))
                .target(HostOperationServiceImpl.getBuiltInFilePath(fileName))
                .withChecksum(resolvedChecksum.getAlgorithm(), resolvedChecksum.getChecksum())
                .build();
    }

    /**
     * The download URL is resolved per host, and the checksum algorithm and value are taken from
     * the package meta, with the file name deciding the target under "rpms".
     */
    private DownloadFileRequest buildDownloadRpmRequest(Long hostId, SoftwarePackageMeta softwarePackageMeta) {
        String url = softwarePackageService.getPackageDownloadUrl(hostId, softwarePackageMeta);
        ResolvedChecksum resolvedChecksum = PackageChecksumResolver.resolve(softwarePackageMeta);
        return DownloadFileRequest.builder()
                .source(RemoteFileAccessInfo.url(url))
                .target(HostOperationServiceImpl.getRpmFilePath(softwarePackageMeta.getFileName()))
                .withChecksum(resolvedChecksum.getAlgorithm(), resolvedChecksum.getChecksum())
                .build();
    }

    @Override
    public InstallPackageResult installRpm(Long hostId, SoftwarePackageMeta softwarePackageMeta, String filePath) {
        // Defaults to no install path and no forced install.
        return installRpm(hostId, softwarePackageMeta, filePath, null, false);
    }

    @Override
    public InstallPackageResult installRpm(Long hostId, SoftwarePackageMeta softwarePackageMeta,
            String rpmFilePath, @Nullable String installPath, boolean force) {
        log.info("rpm install, hostId={}, softwarePackageMeta={}, rpmFilePath={}, installPath={}",
                hostId, softwarePackageMeta, rpmFilePath, installPath);
        // The package name is the file name with only a trailing ".rpm" removed, for example
        // "foo-1.0.x86_64.rpm" gives "foo-1.0.x86_64"; a name without that suffix is used
        // unchanged.
        InstallPackageRequest request = InstallPackageRequest.builder()
                .name(StringUtils.removeEnd(softwarePackageMeta.getFileName(), ".rpm"))
                .file(rpmFilePath)
                .force(force)
                .installPath(installPath)
                .build();

        // Install is an async agent task, so it needs a fresh token just like the download.
        String token = AgentAsyncTaskHelper.generateToken();
        log.info("[installRpm]: generate agent async task token:{}", token);
        request.setTaskToken(token);

        InstallPackageResult response = AgentAsyncTaskHelper.installPackage(request, hostId);
        // An unchanged result is only logged, not treated as an error; the agent's result is
        // returned either way.
        if (!response.getChanged()) {
            log.info("rpm install do nothing, rpm already installed");
        }
        log.info("rpm install done, package info={}", response.getPackageInfo());
        return response;
    }

    @Override
    public void uninstallRpm(Long hostId, String packageName, String installPath) {
        log.info("rpm uninstall, hostId={}, packageName={}", hostId, packageName);
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
        UninstallPackageRequest request = UninstallPackageRequest.builder()
                .name(packageName)
                .installPath(installPath)
                .build();
        UninstallPackageResult response = agentExecutor.uninstallPackage(request);
        // An unchanged result is logged and the method returns normally, so uninstalling a missing
        // package is not an error here.
        if (!response.getChanged()) {
            log.info("rpm uninstall do nothing, package not exists");
        }
        log.info("rpm uninstall done");
    }

    @Override
    public List<PackageInfo> getPackageInfo(long hostId, String packageName) {
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
        GetPackageInfoRequest request = new GetPackageInfoRequest(packageName);
        GetPackageInfoResult response = agentExecutor.getPackageInfo(request);
        // Returns the agent's list of matching packages as reported.
        return response.getPackageInfoList();
    }

    @Override
    public String extractFileInRpm(Long hostId, String rpmFilePath) {
        // Extracts the whole package into the fixed relative directory "rpms/extract/" and returns
        // the base path the agent reports.
        ExtractPackageRequest request = ExtractPackageRequest.builder()
                .packageFile(rpmFilePath)
                .targetPath("rpms/extract/")
                .extractAll(true)
                .build();

        String token = AgentAsyncTaskHelper.generateToken();
        log.info("[extractFileInRpm]: generate agent async task token:{}", token);
        request.setTaskToken(token);

        ExtractPackageResult result = AgentAsyncTaskHelper.extractPackage(request, hostId);
        return result.getBasePath();
    }

    @Override
    public String extractFileInRpm(Long hostId, String rpmFilePath, String fileInRpmPath) {
        // Extracts only the given entry into the same "rpms/extract/" directory, and returns that
        // file's path rather than the base path.
        ExtractPackageRequest request = ExtractPackageRequest.builder()
                .packageFile(rpmFilePath)
                .targetPath("rpms/extract/")
                .extractAll(false)
                .fileInPackage(fileInRpmPath)
                .build();

        String token = AgentAsyncTaskHelper.generateToken();
        log.info("[extractSpecificFileInRpm]: generate agent async task token:{}", token);
        request.setTaskToken(token);

        ExtractPackageResult result = AgentAsyncTaskHelper.extractPackage(request, hostId);
        return result.getFilePath();
    }

    @Override
    public UserInfo userExists(long hostId, String userName) {
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
        CheckUserExistsRequest request = new CheckUserExistsRequest(userName);
        return agentExecutor.userExists(request);
    }

    @Override
    public boolean commandExists(long hostId, String commandName) {
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
        CheckCommandExistsRequest request = new CheckCommandExistsRequest(commandName);
        return agentExecutor.commandExists(request);
    }

    @Override
    public boolean processExists(long hostId, String processName) {
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
        CheckProcessExistsRequest request = new CheckProcessExistsRequest(processName);
        return agentExecutor.processExists(request);
    }

    @Override
    public boolean processExists(long hostId, String processName, Integer occupiedPort) {
        // Matches on name and, when the port is not null, on the port too; a null port matches any
        // process with that name.
        return findProcessOnHost(hostId, processName, occupiedPort).isPresent();
    }

    @Override
    public boolean processNotExists(long hostId, String processName) {
        // Uses the single-name check, so the port is never taken into account here.
        return !processExists(hostId, processName);
    }

    @Override
    public void stopProcessByName(long hostId, String processName) {
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
        // By exact name, not forced; the keyword and force variants below differ only in these two
        // builder settings.
        StopProcessRequest stopProcessRequest = StopProcessRequest.builder()
                .byName(processName)
                .force(false)
                .build();
        agentExecutor.stopProcess(stopProcessRequest);
    }

    @Override
    public void stopProcessByKeyword(long hostId, String processKeyword) {
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
        // Selects processes by keyword instead of by name, still without force.
        StopProcessRequest stopProcessRequest = StopProcessRequest.builder()
                .byKeyword(processKeyword)
                .force(false)
                .build();
        agentExecutor.stopProcess(stopProcessRequest);
    }

    @Override
    public void forceStopProcessByName(long hostId, String processName) {
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
        // Same name match as stopProcessByName, but with force set to true.
        StopProcessRequest stopProcessRequest = StopProcessRequest.builder()
                .byName(processName)
                .force(true)
                .build();
        agentExecutor.stopProcess(stopProcessRequest);
    }

    @Override
    public void forceStopProcess(long hostId, String processName, Integer occupiedPort) {
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
        // Looks the process up by name and port first; when nothing matches, the method returns
        // without sending any stop request.
        Optional<ProcessInfo> processOnHost = findProcessOnHost(hostId, processName, occupiedPort);
        if (!processOnHost.isPresent()) {
            return;
        }
        // Stops by the pid of the first match only, so one process at most is stopped per call.
        agentExecutor.stopProcess(StopProcessRequest.builder().byPid(processOnHost.get().getPid()).force(true).build());
    }

    @Override
    public void forceStopProcessByKeyword(long hostId, String processKeyword) {
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
        StopProcessRequest stopProcessRequest = StopProcessRequest.builder()
                .byKeyword(processKeyword)
                .force(true)
                .build();
        agentExecutor.stopProcess(stopProcessRequest);
    }

    @Override
    public void setProcessOomScoreAdjByName(long hostId, String processName, Long oomScoreAdj) {
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
        // Sends the name and the adjustment value in one request; the agent applies it by name.
        SetProcessOomScoreAdjRequest setProcessOomScoreAdjRequest = SetProcessOomScoreAdjRequest.builder()
                .name(processName)
                .oomScoreAdj(oomScoreAdj)
                .build();
        agentExecutor.setProcessOomScoreAdjByName(setProcessOomScoreAdjRequest);
    }

    @Override
    public DiskUsage getDiskUsage(long hostId, String path) {
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
        GetDiskUsageRequest request = new GetDiskUsageRequest(path);
        return agentExecutor.getDiskUsage(request);
    }

    @Override
    public void checkDiskAvailableSize(long hostId, String path, DataSize availableSize) {
        DiskUsage diskUsage = getDiskUsage(hostId, path);
        // The agent reports bytes, wrapped as a DataSize so it can be compared with the required
        // size and displayed.
        DataSize realAvailableSize = DataSize.ofBytes(diskUsage.getAvailableSizeBytes());
        // Throws only when strictly below: with 5 GB available and 10 GB required, compareTo is
        // negative and the error names the host IP, path and both sizes; equal sizes pass.
        if (realAvailableSize.compareTo(availableSize) < 0) {
            // The host's inner IP is fetched only on failure, for the error message.
            String hostIp = hostManager.getInnerIpAddress(hostId);
            ExceptionUtils.throwException(ErrorCodes.COMPUTE_HOST_DISK_SPACE_SIZE_NOT_ENOUGH,
                    hostIp, path, realAvailableSize.display(), availableSize.display());
        }
    }

    @Override
    public void checkDiskAvailablePercentage(long hostId, String path, Integer availablePercentage) {
        DiskUsage diskUsage = getDiskUsage(hostId, path);
        // Available percent is 100 minus the used percent, for example 85.5 used gives 14.5; with
        // 20 required, 14.5 < 20 throws and the message shows "14.50".
        double realAvailablePercentage = 100 - diskUsage.getUsedPercent();
        if (realAvailablePercentage < availablePercentage) {
            String hostIp = hostManager.getInnerIpAddress(hostId);
            ExceptionUtils.throwException(ErrorCodes.COMPUTE_HOST_DISK_SPACE_PERCENTAGE_NOT_ENOUGH,
                    hostIp, path, String.format("%.2f", realAvailablePercentage), availablePercentage);
        }
    }

    @Override
    public String getRealPath(long hostId, String absPath) {
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
        // The given path is sent as the link to resolve.
        GetRealPathRequest request = GetRealPathRequest.builder()
                .symbolicLink(absPath)
                .build();
        RealPath realPath = agentExecutor.getRealPath(request);
        // A null exists flag skips the check and returns the path as given by the agent; only an
        // explicit false throws COMMON_NOT_FOUND with the requested path.
        if (realPath.getExists() != null) {
            ExceptionUtils.require(realPath.getExists(), ErrorCodes.COMMON_NOT_FOUND, absPath);
        }
        return realPath.getPath();
    }

    @Override
    public boolean getFileExists(long hostId, String filePath) {
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
        GetFileExistsRequest request = GetFileExistsRequest.builder()
                .filePath(filePath)
                .build();
        // Returns only the exists flag from the agent's reply.
        return agentExecutor.getFileExists(request)
                .isExists();
    }

    @Override
    public boolean getObShellFileExists(long hostId, String installPath) {
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
        // Only the install path is sent; the agent decides which file under it to look for.
        OperationObShellProcessRequest request = OperationObShellProcessRequest.builder()
                .installPath(installPath)
                .build();
        return agentExecutor.getObShellFileExists(request)
                .isExists();
    }

    @Override
    public void removeFiles(long hostId, List<String> pathList) {
        // A null or empty list returns without contacting the agent.
        if (CollectionUtils.isEmpty(pathList)) {
            return;
        }
        log.info("remove host files, pathList:{}", pathList);
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
        RemoveFilesRequest request = RemoveFilesRequest.builder().pathList(pathList).build();
        agentExecutor.removeFiles(request);
        log.info("remove host files success, pathList:{}", pathList);
    }

    @Override
    public void checkIoBenchOutput(IoBenchOutput output) {
        // A null output logs a warning and passes instead of failing.
        if (output == null) {
            log.warn("checkIoBenchOutput output is null");
            return;
        }
        // Checks each stair, but only stairs with IO type 0 and an IO size of at most 16 * 1024 =
        // 16384 bytes are held to the 1000 IOPS floor; larger sizes and other types are skipped.
        for (IoBenchStair ioBenchStair : output.getIoBenchStairs()) {
            if (ioBenchStair.getIoType() == 0 && ioBenchStair.getIoSizeByte() <= 16 * 1024) {
                // For example, type 0 at 4096 bytes with 800 IOPS throws; the first failing stair
                // ends the check.
                if (ioBenchStair.getIoPs() < 1000) {
                    // Zero IOPS gets an extra log line pointing at the bench log, because the
                    // bench itself likely did not run.
                    if (ioBenchStair.getIoPs() == 0L) {
                        log.error("io bench failed. Please check observer_install_path/etc/bench.log for detailed error info.");
                    }
                    log.error("check io bench output failed. The current data disk io_ps is " +
                                    "{}. Please ensure that the data disk io_ps >= 1000 and the " +
                                    "log disk io_ps >= 2000.",
                            ioBenchStair.getIoPs());
                    // The error carries the stair's IO size and IOPS.
                    ExceptionUtils.throwException(ErrorCodes.COMPUTE_HOST_IO_BENCH_BELOW_STANDARD,
                            ioBenchStair.getIoSizeByte(), ioBenchStair.getIoPs());
                }
            }
        }
    }

    @Override
    public List<ProcessInfo> findProcessesOnHost(long hostId, String processName) {
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
        GetProcessInfoResult result = agentExecutor.getProcessInfoByName(
                GetProcessInfoRequest.builder().processName(processName)
                        .build());
        // A null result becomes a new empty list, so callers can iterate without a null check on
        // the result.
        return result == null ? new ArrayList<>() : result.getProcessInfoList();
    }

    @VisibleForTesting
    Optional<ProcessInfo> findProcessOnHost(Long hostId, String processName, Integer occupiedPort) {
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(hostId);
        GetProcessInfoResult result = agentExecutor.getProcessInfoByName(GetProcessInfoRequest.builder()
                .processName(processName)
                .build());
        // An empty or null process list means the name was not found, and the method returns
        // empty.
        List<ProcessInfo> processInfoList = result.getProcessInfoList();
        if (CollectionUtils.isEmpty(processInfoList)) {
            log.warn("Process name: {} is not found in host {}", processName, hostId);
            return Optional.empty();
        }
        if (occupiedPort == null) {
            // With no port filter, the first process in agent order is taken.
            return Optional.of(processInfoList.get(0));
        }
        // Processes with no ports are dropped, for example A with [2881] and B with [2882]
        // filtered by 2882 keep only B.
        List<ProcessInfo> targetProcess = processInfoList.stream()
                .filter(p -> CollectionUtils.isNotEmpty(p.getPorts()) && p.getPorts().contains(occupiedPort))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(targetProcess)) {
            log.warn("Process name: {} which occupied port:{} is not found in host {}", processName, occupiedPort,
                    hostId);
            return Optional.empty();
        }
        // When several processes hold the port, the first in list order wins.
        return Optional.of(targetProcess.get(0));
    }

}

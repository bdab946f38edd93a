/*
 * Contract for operations run on a host by id: directory permission checks, RPM download, install,
 * extraction and removal, user, command and process lookups, stopping processes and tuning their
 * OOM score, disk usage and free-space checks, file queries and removal, and IoBench output
 * checks. Several methods come in overload families, where the shorter form leaves out optional
 * arguments such as an install path, a force flag, an occupied port or a file inside the RPM.
 */
package com.veldevel.ocp.compute.host;

import com.veldevel.ocp.common.unit.DataSize;
import com.veldevel.ocp.executor.model.file.HostDirectoryPermission;
import com.veldevel.ocp.executor.model.file.HostDirectoryPermissionCheckResult;
import com.veldevel.ocp.executor.model.ob.IoBenchOutput;
import com.veldevel.ocp.executor.model.pkg.InstallPackageResult;
import com.veldevel.ocp.executor.model.pkg.PackageInfo;
import com.veldevel.ocp.executor.model.process.ProcessInfo;
import com.veldevel.ocp.executor.model.system.DiskUsage;
import com.veldevel.ocp.executor.model.system.UserInfo;
import com.veldevel.ocp.storage.softwarepackage.model.SoftwarePackageMeta;

import jakarta.annotation.Nullable;

import java.util.List;

public interface HostOperationService {

    /**
     * Shorter form of the overload below, without the onlyExistingAncestor flag.
     */
    HostDirectoryPermissionCheckResult checkDirectoryPermission(long hostId, String directory, String user,
            HostDirectoryPermission permission);

    HostDirectoryPermissionCheckResult checkDirectoryPermission(long hostId, String directory, String user,
            HostDirectoryPermission permission, boolean onlyExistingAncestor);

    /**
     * Shortest form of the family; the longer forms add an installPath, marked Nullable so null
     * may be passed, and then a force flag.
     */
    InstallPackageResult downloadAndInstallRpm(Long hostId, SoftwarePackageMeta softwarePackageMeta);

    InstallPackageResult downloadAndInstallRpm(Long hostId, SoftwarePackageMeta softwarePackageMeta,
            @Nullable String installPath);

    InstallPackageResult downloadAndInstallRpm(Long hostId, SoftwarePackageMeta softwarePackageMeta,
            @Nullable String installPath, boolean force);

    String downloadBuiltInFile(long hostId, String fileName);

    /**
     * Takes an RPM file path rather than only package metadata; the five-argument form adds the
     * Nullable installPath and force.
     */
    InstallPackageResult installRpm(Long hostId, SoftwarePackageMeta softwarePackageMeta, String filePath);

    InstallPackageResult installRpm(Long hostId, SoftwarePackageMeta softwarePackageMeta, String rpmFilePath,
            @Nullable String installPath, boolean force);

    void uninstallRpm(Long hostId, String packageName, String installPath);

    List<PackageInfo> getPackageInfo(long hostId, String packageName);

    /**
     * This form names no file inside the RPM; the overload below takes fileInRpmPath.
     */
    String extractFileInRpm(Long hostId, String rpmFilePath);

    String extractFileInRpm(Long hostId, String rpmFilePath, String fileInRpmPath);

    /**
     * Returns a UserInfo object, not a boolean like the other existence checks.
     */
    UserInfo userExists(long hostId, String userName);

    boolean commandExists(long hostId, String commandName);

    boolean processExists(long hostId, String processName);

    /**
     * Also takes an occupiedPort, to match a process by port as well as by name.
     */
    boolean processExists(long hostId, String processName, Integer occupiedPort);

    boolean processNotExists(long hostId, String processName);

    /**
     * Stop methods come in plain and force forms, each by exact name or by keyword;
     * forceStopProcess also takes an occupiedPort.
     */
    void stopProcessByName(long hostId, String processName);

    void stopProcessByKeyword(long hostId, String processKeyword);

    void forceStopProcessByName(long hostId, String processName);

    void forceStopProcess(long hostId, String processName, Integer occupiedPort);

    void forceStopProcessByKeyword(long hostId, String processKeyword);

    /**
     * oomScoreAdj is a boxed Long applied to processes matched by name.
     */
    void setProcessOomScoreAdjByName(long hostId, String processName, Long oomScoreAdj);

    DiskUsage getDiskUsage(long hostId, String path);

    /**
     * The two free-space checks return nothing: one compares against an absolute DataSize, the
     * other against a percentage.
     */
    void checkDiskAvailableSize(long hostId, String path, DataSize availableSize);

    void checkDiskAvailablePercentage(long hostId, String path, Integer availablePercentage);

    String getRealPath(long hostId, String absPath);

    boolean getFileExists(long hostId, String filePath);

    boolean getObShellFileExists(long hostId, String installPath);

    void removeFiles(long hostId, List<String> pathList);

    /**
     * Takes no host id; it works only on IoBench output already collected.
     */
    void checkIoBenchOutput(IoBenchOutput output);

    /**
     * Returns a list, since several processes can share one name.
     */
    List<ProcessInfo> findProcessesOnHost(long hostId, String processName);

}

/*
 * Request naming hosts, a user, directories and permissions to check. The flag is spelled
 * onlyExistedAncestor here but onlyExistingAncestor in HostOperationService.
 */
package com.veldevel.ocp.compute.host.param;

import com.veldevel.ocp.core.model.host.HostDirectory;
import com.veldevel.ocp.executor.model.file.HostDirectoryPermission;

import java.util.List;

import lombok.Data;

@Data
public class BatchCheckHostDirectoryRequest {

    private List<Long> hostIdList;
    private String username;
    private List<HostDirectory> testDirectoryList;
    private List<HostDirectoryPermission> permissionList;
    private boolean onlyExistedAncestor;

}

/*
 * Contract for resolving the Credential that belongs to a stored host entity.
 */
package com.veldevel.ocp.compute.host;

import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.model.credential.Credential;

public interface HostCredentialManager {

    Credential nullSafeGetByHostEntity(HostEntity hostEntity);

}

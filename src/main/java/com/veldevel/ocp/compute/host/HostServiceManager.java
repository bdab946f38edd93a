/*
 * Contract for which HostServiceType values run on a host, plus lookups of a host's service name
 * and its stored entity.
 */
package com.veldevel.ocp.compute.host;

import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;

import java.util.List;
import java.util.Optional;

public interface HostServiceManager {

    List<HostServiceType> listServiceType(long hostId);

    boolean isServiceOnHost(HostServiceType serviceType, long hostId);

    boolean isAnyServiceOnHost(long hostId);

    Optional<String> getHostServiceNameFromHostId(Long hostId);

    /**
     * Declares NotFoundException, the project's own type, for an id with no stored host.
     */
    HostEntity nullSafeGet(long id) throws NotFoundException;

}

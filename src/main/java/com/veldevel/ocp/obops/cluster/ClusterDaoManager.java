/*
 * Fetches a server entity by id. A missing row becomes a NotFoundException with the common
 * not-found code, naming the entity and the requested id.
 */
package com.veldevel.ocp.obops.cluster;

import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObServerRepository;
import com.veldevel.ocp.core.util.ExceptionUtils;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class ClusterDaoManager {

    private final ObServerRepository obServerRepository;

    public ObServerEntity nullSafeGetServer(Long serverId) {
        // orElseThrow calls the supplier only on a miss, so ExceptionUtils.newException runs only
        // when the row is absent. The entity name is passed as a fixed string.
        return obServerRepository.findById(serverId).orElseThrow(() -> ExceptionUtils.newException(
                NotFoundException.class, ErrorCodes.COMMON_NOT_FOUND, "ObServerEntity", serverId));
    }

}

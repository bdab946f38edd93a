/*
 * Loads obproxy server rows by id for callers that need the row to exist.
 */
package com.veldevel.ocp.service.obproxy;

import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyServerRepository;
import com.veldevel.ocp.core.util.ExceptionUtils;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class ObproxyDaoManager {

    private final ObproxyServerRepository obproxyServerRepository;

    /**
     * Throws NotFoundException with the common not-found code, the entity name and the id when no
     * row matches, rather than returning null or an empty Optional.
     */
    public ObproxyServerEntity nullSafeGetServer(Long serverId) {
        return obproxyServerRepository.findById(serverId).orElseThrow(() -> ExceptionUtils.newException(
                NotFoundException.class, ErrorCodes.COMMON_NOT_FOUND, "ObproxyServerEntity", serverId));
    }

}

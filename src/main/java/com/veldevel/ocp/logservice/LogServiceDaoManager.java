/*
 * Loads a log service cluster by id. An absent row becomes a NotFoundException with the common
 * not-found code, naming the entity class and the requested id.
 */
package com.veldevel.ocp.logservice;

import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceClusterEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.repository.LogServiceClusterRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LogServiceDaoManager {
    @Autowired
    private LogServiceClusterRepository logServiceClusterRepository;

    public LogServiceClusterEntity nullSafeGet(Long clusterId) {
        // orElseThrow takes a supplier, so the exception is only built when the row is missing.
        return logServiceClusterRepository.findById(clusterId).orElseThrow(() -> new NotFoundException(
                ErrorCodes.COMMON_NOT_FOUND, LogServiceClusterEntity.class.getSimpleName(), clusterId));
    }
}

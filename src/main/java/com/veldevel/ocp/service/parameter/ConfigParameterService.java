/*
 * Deletes all configuration parameters of one service, identified by id and type, in a single
 * transaction.
 */
package com.veldevel.ocp.service.parameter;

import com.veldevel.ocp.core.constant.parameter.ServiceType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ConfigParameterService {

    @Autowired
    private ConfigParameterRepository repository;

    /**
     * The derived delete needs an active transaction, which this annotation supplies.
     */
    @Transactional
    public void deleteConfigParametersByServiceIdAndType(long serviceId, ServiceType serviceType) {
        repository.deleteByServiceIdAndServiceType(serviceId, serviceType);
    }

}

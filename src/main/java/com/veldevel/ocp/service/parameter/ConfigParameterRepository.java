/*
 * Spring Data repository for config parameters, whose delete query is derived from the method
 * name.
 */
package com.veldevel.ocp.service.parameter;

import com.veldevel.ocp.core.constant.parameter.ServiceType;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ConfigParameterRepository extends JpaRepository<ConfigParameterEntity, Long> {

    /**
     * Removes every parameter of one service; a derived delete must run inside a transaction.
     */
    void deleteByServiceIdAndServiceType(Long serviceId, ServiceType serviceType);

}

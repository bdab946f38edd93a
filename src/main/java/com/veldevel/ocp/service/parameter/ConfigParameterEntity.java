/*
 * Row of table config_parameter holding a named value for one service, identified by service id
 * together with service type.
 */
package com.veldevel.ocp.service.parameter;

import com.veldevel.ocp.core.constant.parameter.ServiceType;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

/**
 * A configuration parameter of one service (e.g. a host).
 */
@Data
@Entity
@Table(name = "config_parameter")
public class ConfigParameterEntity {

    /**
     * Id generated by the database on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private Long serviceId;
    /**
     * Stored by enum name, not ordinal, so reordering the constants does not change stored values.
     */
    @Enumerated(EnumType.STRING)
    private ServiceType serviceType;
    private String name;
    private String paramValue;

}

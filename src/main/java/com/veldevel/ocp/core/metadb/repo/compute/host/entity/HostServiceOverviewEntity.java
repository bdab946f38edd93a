/*
 * Read-only view of host service rows that keeps only type and name for host listings. It has no
 * host field; HostOverviewEntity owns the host_id join column.
 */
package com.veldevel.ocp.core.metadb.repo.compute.host.entity;

import com.veldevel.ocp.core.constant.compute.HostServiceType;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;

import org.hibernate.annotations.Immutable;

/**
 * Read-only view of the rows of HostServiceEntity.
 */
@Getter
@Entity
@Immutable
@Table(name = "compute_host_service")
public class HostServiceOverviewEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * Read as the constant name, like the writable entity.
     */
    @Enumerated(EnumType.STRING)
    private HostServiceType type;
    private String name;
}

/*
 * One service installed on a host: its type, name, version and package id. It owns the host_id
 * column behind HostEntity.services.
 */
package com.veldevel.ocp.core.metadb.repo.compute.host.entity;

import com.veldevel.ocp.core.constant.compute.HostServiceType;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Entity
@Table(name = "compute_host_service")
public class HostServiceEntity {
    /**
     * The database assigns the id on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * Stored as the constant name; HostServiceRepository and HostOverviewRepository filter on it
     * together with name.
     */
    @Enumerated(EnumType.STRING)
    private HostServiceType type;
    private String name;
    private String version;
    /**
     * Plain id with no JPA relation.
     */
    private Long softwarePackageId;
    /**
     * Owning side of the host link; HostOverviewRepository reads it as s.host.id.
     */
    @ManyToOne
    private HostEntity host;
}

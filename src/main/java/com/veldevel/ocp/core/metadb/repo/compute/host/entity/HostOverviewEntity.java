/*
 * Read-only host mapping over compute_host, used for listing and filtering through
 * HostOverviewRepository and HostSpecs. Its service summaries load eagerly through the host_id
 * column of compute_host_service.
 */
package com.veldevel.ocp.core.metadb.repo.compute.host.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.util.Set;

import lombok.Getter;

import org.hibernate.annotations.Immutable;

/**
 * Read-only view of the rows of HostEntity.
 */
@Getter
@Entity
@Immutable
@Table(name = "compute_host")
public class HostOverviewEntity extends HostColumns {
    @OneToMany(fetch = FetchType.EAGER)
    @JoinColumn(name = "host_id")
    private Set<HostServiceOverviewEntity> hostServiceOverviews;
}

/*
 * Writable host entity that adds its agent and services to the shared host columns. Services load
 * eagerly, so a host can be turned into a model without an open session. The agent link is owned
 * by HostAgentEntity.
 */
package com.veldevel.ocp.core.metadb.repo.compute.host.entity;

import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.util.Collection;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Entity
@Table(name = "compute_host")
public class HostEntity extends HostColumns {
    /**
     * Free-form text column, kept only on the writable entity.
     */
    private String ioPerformance;
    /**
     * Inverse side: HostAgentEntity.host holds the join column, so setting this alone persists
     * nothing.
     */
    @OneToOne(mappedBy = "host")
    private HostAgentEntity agent;
    // eager: hosts are mapped to models outside transactions
    @OneToMany(mappedBy = "host", fetch = FetchType.EAGER)
    private Collection<HostServiceEntity> services;
}

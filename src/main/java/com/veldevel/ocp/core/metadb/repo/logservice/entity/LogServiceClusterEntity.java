/*
 * JPA entity for a log service cluster, named within an inner cluster id. Its zones, and through
 * them their servers, load eagerly whenever the cluster loads.
 */
package com.veldevel.ocp.core.metadb.repo.logservice.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

@Getter
@Setter
@Entity
@Table(name = "logservice_cluster")
public class LogServiceClusterEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String name;
    private Long innerClusterId;
    /**
     * Eager with SELECT fetch mode, so the zones are read by a separate query and joined through
     * the cluster_id column of the zone table, not by one large join.
     */
    @OneToMany(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @JoinColumn(name = "cluster_id")
    private List<LogServiceZoneEntity> zones;
}

/*
 * JPA entity holding a summary of an ob cluster row: the ob cluster id, name, type and a nullable
 * link to an arbitration service.
 */
package com.veldevel.ocp.core.metadb.repo.ob.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

@Data
@Entity
@Table(name = "ob_cluster")
public class ObClusterOverviewEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private Long obClusterId;
    private String name;
    private String type;
    /**
     * Set to null in bulk by ObClusterOverviewRepository when arbitration services are removed.
     */
    private Long arbitrationServiceId;
}

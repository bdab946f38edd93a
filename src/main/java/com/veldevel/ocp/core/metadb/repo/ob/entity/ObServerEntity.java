/*
 * JPA entity for one server of a cluster, giving the host it runs on, its svrIp and its SQL port.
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
@Table(name = "ob_server")
public class ObServerEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private Long hostId;
    private Long clusterId;
    private String svrIp;
    private Integer sqlPort;
}

/*
 * JPA entity for one obproxy server, giving the host it runs on and its SQL port.
 */
package com.veldevel.ocp.core.metadb.repo.obproxy.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

@Data
@Entity
@Table(name = "obproxy_server")
public class ObproxyServerEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private Long hostId;
    private Integer sqlPort;
}

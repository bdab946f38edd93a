package com.veldevel.ocp.core.metadb.repo.bindCpuCore;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

/**
 * Per-server state row that links a server, by IP and id, to a binding config.
 */
@Data
@Entity
@Table(name = "cpu_bind_core_server_state")
public class CpuBindCoreServerStateEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * Plain id of the config row; no JPA relation, so nothing is cascaded.
     */
    private Long configId;
    private String serverIp;
    private Long serverId;
    /**
     * Boxed, so it can be null when the column is unset.
     */
    private Boolean enabled;
}

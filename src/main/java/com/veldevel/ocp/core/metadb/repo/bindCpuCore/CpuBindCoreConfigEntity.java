/*
 * Entity for one cpu_bind_core_config row: a core range, a target type and a cluster id.
 */
package com.veldevel.ocp.core.metadb.repo.bindCpuCore;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(of = "id")
@Entity
@Table(name = "cpu_bind_core_config")
public class CpuBindCoreConfigEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String cpuCoreBindRange;
    private String targetType;
    /**
     * Plain id with no JPA relation to a cluster entity.
     */
    private Long clusterId;
}

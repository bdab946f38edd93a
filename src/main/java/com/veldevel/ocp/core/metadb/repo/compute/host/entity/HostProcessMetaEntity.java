/*
 * Process definition row with an alias and a name, shared by process rows through their meta link.
 */
package com.veldevel.ocp.core.metadb.repo.compute.host.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

@Data
@Entity
@Table(name = "compute_host_process_meta")
public class HostProcessMetaEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * HostProcessMetaRepository.findByAlias looks rows up by this value.
     */
    private String alias;
    private String name;
}

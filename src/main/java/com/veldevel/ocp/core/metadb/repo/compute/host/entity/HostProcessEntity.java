/*
 * Maps a process running on a host: which host, which process definition, and its status, pid,
 * ports and start command. Rows for a host are read and bulk-deleted through
 * HostProcessRepository.
 */
package com.veldevel.ocp.core.metadb.repo.compute.host.entity;

import jakarta.persistence.ConstraintMode;
import jakarta.persistence.Entity;
import jakarta.persistence.ForeignKey;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Entity
@Table(name = "compute_host_process")
public class HostProcessEntity {
    /**
     * The database assigns the id on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    // no foreign key: force delete removes the host row before its processes
    @ManyToOne
    @JoinColumn(name = "host_id", foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    private HostEntity host;
    /**
     * Points at the process definition (alias and name) shared by many process rows.
     */
    @ManyToOne
    private HostProcessMetaEntity meta;
    private String status;
    /**
     * Boxed, so it is null when no pid is recorded.
     */
    private Integer pid;
    /**
     * Single text column; its format is set by the code that writes it.
     */
    private String ports;
    private String startCommand;
}

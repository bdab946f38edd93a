/*
 * Shared column mapping for compute_host rows, used by the writable HostEntity and the read-only
 * HostOverviewEntity. Both extend this superclass, so a column added here appears in both
 * entities. Enums are stored by name, two fields go through attribute converters, and Hibernate
 * fills the timestamps.
 */
package com.veldevel.ocp.core.metadb.repo.compute.host.entity;

import com.veldevel.ocp.core.constant.compute.HostKind;
import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.model.host.HardwareConfig;

import jakarta.persistence.Convert;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.MappedSuperclass;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.CreationTimestamp;
import org.hibernate.annotations.UpdateTimestamp;

/**
 * The columns of a host row, shared by HostEntity and its read-only view HostOverviewEntity.
 */
@Getter
@Setter
@MappedSuperclass
public abstract class HostColumns {
    /**
     * The database assigns the id on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String name;
    /**
     * HostRepository finds hosts by this IP, alone or together with sshPort, so one IP can belong
     * to several hosts.
     */
    private String innerIpAddress;
    private Integer sshPort;
    private String serialNumber;
    private String operatingSystem;
    private String architecture;
    @Enumerated(EnumType.STRING)
    private HostKind kind;
    @Convert(converter = StringListConverter.class)
    private List<String> publishPorts;
    private String description;
    private String alias;
    @Enumerated(EnumType.STRING)
    private HostStatus status;
    @ManyToOne
    private IdcEntity idc;
    @ManyToOne
    private HostTypeEntity hostType;
    @ManyToOne
    private VpcEntity vpc;
    @Convert(converter = HardwareConfigConverter.class)
    private HardwareConfig hardwareConfig;
    @CreationTimestamp
    private OffsetDateTime createTime;
    @UpdateTimestamp
    private OffsetDateTime updateTime;
}

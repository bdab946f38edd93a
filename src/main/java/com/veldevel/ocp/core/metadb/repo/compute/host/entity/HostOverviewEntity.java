package com.veldevel.ocp.core.metadb.repo.compute.host.entity;

import com.veldevel.ocp.core.constant.compute.HostKind;
import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.model.host.HardwareConfig;

import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Set;

import lombok.Getter;

import org.hibernate.annotations.Immutable;

/**
 * Read-only view of the rows of HostEntity.
 */
@Getter
@Entity
@Immutable
@Table(name = "compute_host")
public class HostOverviewEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String name;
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
    @OneToMany(fetch = FetchType.EAGER)
    @JoinColumn(name = "host_id")
    private Set<HostServiceOverviewEntity> hostServiceOverviews;
    private OffsetDateTime createTime;
    private OffsetDateTime updateTime;
}

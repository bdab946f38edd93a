package com.veldevel.ocp.core.metadb.repo.compute.host.entity;

import com.veldevel.ocp.core.constant.compute.HostKind;
import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentEntity;
import com.veldevel.ocp.core.model.host.HardwareConfig;

import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.CreationTimestamp;
import org.hibernate.annotations.UpdateTimestamp;

@Getter
@Setter
@Entity
@Table(name = "compute_host")
public class HostEntity {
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
    private String ioPerformance;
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
    @OneToOne(mappedBy = "host")
    private HostAgentEntity agent;
    // eager: hosts are mapped to models outside transactions
    @OneToMany(mappedBy = "host", fetch = FetchType.EAGER)
    private Collection<HostServiceEntity> services;
    @CreationTimestamp
    private OffsetDateTime createTime;
    @UpdateTimestamp
    private OffsetDateTime updateTime;
}

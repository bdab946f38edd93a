/*
 * Agent record for one host: status, version, install path, two ports and the last time it was
 * seen available. It owns the one-to-one link that HostEntity.agent maps back to, so the host
 * reference is stored in this table. HostAgentRepository finds it by that host's id.
 */
package com.veldevel.ocp.core.metadb.repo.compute.agent;

import com.veldevel.ocp.core.constant.compute.HostAgentStatus;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Entity
@Table(name = "compute_host_agent")
public class HostAgentEntity {
    /**
     * The database assigns the id on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * Owning side of the link: HostEntity.agent uses mappedBy host, so setting the host here is
     * what persists the pairing.
     */
    @OneToOne
    private HostEntity host;
    /**
     * Stored as the constant name, so renaming a HostAgentStatus constant breaks existing rows.
     */
    @Enumerated(EnumType.STRING)
    private HostAgentStatus status;
    private String version;
    private String homePath;
    private Integer mgrPort;
    private Integer monPort;
    /**
     * Carries its offset, so time zones are compared correctly.
     */
    private OffsetDateTime lastAvailableTime;
    /**
     * Plain id with no JPA relation.
     */
    private Long softwarePackageId;
}

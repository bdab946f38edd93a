/*
 * JPA entity for one server of a log service zone. It holds the host it runs on, an isLm flag and
 * a status stored by enum name.
 */
package com.veldevel.ocp.core.metadb.repo.logservice.entity;

import com.veldevel.ocp.core.metadb.repo.logservice.enums.LogServiceServerStatus;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

@Data
@Entity
@Table(name = "logservice_server")
public class LogServiceServerEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private Long hostId;
    private Boolean isLm;
    /**
     * Stored as the constant name, so renaming a LogServiceServerStatus constant leaves existing
     * rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    private LogServiceServerStatus status;
}

package com.veldevel.ocp.core.metadb.repo.operation;

import com.veldevel.ocp.core.i18n.ErrorCodes;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Lob;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.Data;

/**
 * One status change of an object, with the diagnosis of the exception that caused it (if any).
 * args and reasonArgs are JSON arrays.
 */
@Data
@Entity
@Table(name = "status_transition")
public class StatusTransitionEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @Enumerated(EnumType.STRING)
    private OpsObjectType objectType;
    private Long objectId;
    private String fromStatus;
    private String toStatus;
    private String type;
    @Enumerated(EnumType.STRING)
    private ErrorCodes errorCode;
    @Lob
    private String args;
    private String reasonKey;
    @Lob
    private String reasonArgs;
    private String actionKey;
    private OffsetDateTime createTime;
}

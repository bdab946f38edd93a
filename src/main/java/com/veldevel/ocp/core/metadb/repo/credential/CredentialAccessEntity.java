/*
 * Entity for a credential_access row, which pairs a credential id with a target type and a
 * resource id. The all-args constructor takes id, credentialId, targetType and resourceId in that
 * order; pass a null id for new rows.
 */
package com.veldevel.ocp.core.metadb.repo.credential;

import com.veldevel.ocp.core.constant.credential.AccessTargetType;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Binds a credential to a resource (a host id).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "credential_access")
public class CredentialAccessEntity {

    /**
     * The database assigns the id on insert, so a row saved with a null id gets one.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * Plain id of the credential with no JPA relation.
     */
    private Long credentialId;
    /**
     * Stored as the constant name, HOST or AGENT.
     */
    @Enumerated(EnumType.STRING)
    private AccessTargetType targetType;
    /**
     * Plain id whose meaning depends on targetType; no JPA relation or cascade.
     */
    private Long resourceId;

}

package com.veldevel.ocp.core.metadb.repo.credential;

import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.constant.credential.SshType;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

/**
 * A HOST credential is an SSH login (sshType, username, passphrase = password or private key); an
 * AGENT credential is the agent's HTTP login (username, passphrase = password).
 */
@Data
@Entity
@Table(name = "credential")
public class CredentialEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String name;
    private String description;
    @Enumerated(EnumType.STRING)
    private AccessTargetType targetType;
    @Enumerated(EnumType.STRING)
    private SshType sshType;
    private String username;
    private String passphrase;

}

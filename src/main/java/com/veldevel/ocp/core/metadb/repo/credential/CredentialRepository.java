/*
 * Spring Data repository for stored credentials, read either as all credentials of one target type
 * or as one credential picked by type and name.
 */
package com.veldevel.ocp.core.metadb.repo.credential;

import com.veldevel.ocp.core.constant.credential.AccessTargetType;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CredentialRepository extends JpaRepository<CredentialEntity, Long> {

    List<CredentialEntity> findByTargetType(AccessTargetType targetType);

    /**
     * Returns only the first row that matches, so when two credentials of one target type share a
     * name, only one of them comes back.
     */
    Optional<CredentialEntity> findFirstByTargetTypeAndName(AccessTargetType targetType, String name);

}

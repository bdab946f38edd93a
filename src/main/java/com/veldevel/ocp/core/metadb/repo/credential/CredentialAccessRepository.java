/*
 * Spring Data repository for the links between credentials and the resources they grant access to.
 * Its queries read links by credential or by target type and resource ids, and delete them in bulk
 * the same ways.
 */
package com.veldevel.ocp.core.metadb.repo.credential;

import com.veldevel.ocp.core.constant.credential.AccessTargetType;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CredentialAccessRepository extends JpaRepository<CredentialAccessEntity, Long> {

    /**
     * Returns every link of the given target type whose resource id is in the collection, so the
     * credentials of many resources come back in one query.
     */
    List<CredentialAccessEntity> findByTargetTypeAndResourceIdIn(AccessTargetType targetType,
            Collection<Long> resourceIds);

    List<CredentialAccessEntity> findByCredentialId(Long credentialId);

    void deleteByCredentialIdAndResourceIdIn(Long credentialId, Collection<Long> resourceIds);

    void deleteByTargetTypeAndResourceIdIn(AccessTargetType targetType, Collection<Long> resourceIds);

}

/*
 * Spring Data repository for status transitions, used to find the latest transition of an object
 * into a status.
 */
package com.veldevel.ocp.core.metadb.repo.operation;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface StatusTransitionRepository extends JpaRepository<StatusTransitionEntity, Long> {

    /**
     * Descending order by id means the newest recorded transition into toStatus is returned,
     * assuming ids grow with insertion.
     */
    Optional<StatusTransitionEntity> findFirstByObjectTypeAndObjectIdAndToStatusOrderByIdDesc(
            OpsObjectType objectType, Long objectId, String toStatus);

}

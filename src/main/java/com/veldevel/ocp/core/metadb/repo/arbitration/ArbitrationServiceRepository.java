/*
 * Repository for arbitration rows, looked up and deleted by host id.
 */
package com.veldevel.ocp.core.metadb.repo.arbitration;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

public interface ArbitrationServiceRepository extends JpaRepository<ArbitrationServiceEntity, Long> {
    List<ArbitrationServiceEntity> findAllByHostIdEquals(Long hostId);

    /**
     * A derived delete loads the matching entities and removes each one, so it needs the
     * transaction declared here when the caller has none.
     */
    @Transactional
    void deleteByHostId(Long hostId);
}

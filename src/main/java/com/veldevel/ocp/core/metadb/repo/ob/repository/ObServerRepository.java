/*
 * Spring Data repository for cluster servers, with a transactional delete of every server row on a
 * host.
 */
package com.veldevel.ocp.core.metadb.repo.ob.repository;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

public interface ObServerRepository extends JpaRepository<ObServerEntity, Long> {
    @Transactional
    void deleteByHostId(Long hostId);
}

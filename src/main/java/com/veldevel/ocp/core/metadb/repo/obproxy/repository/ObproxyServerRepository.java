/*
 * Spring Data repository for obproxy servers, with a transactional delete of every server row on a
 * given host.
 */
package com.veldevel.ocp.core.metadb.repo.obproxy.repository;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

public interface ObproxyServerRepository extends JpaRepository<ObproxyServerEntity, Long> {
    @Transactional
    void deleteByHostId(Long hostId);
}

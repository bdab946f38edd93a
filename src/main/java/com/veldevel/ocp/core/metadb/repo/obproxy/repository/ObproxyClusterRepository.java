/*
 * Spring Data lookup of an obproxy cluster by its name; an empty Optional means none exists.
 */
package com.veldevel.ocp.core.metadb.repo.obproxy.repository;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ObproxyClusterRepository extends JpaRepository<ObproxyClusterEntity, Long> {
    Optional<ObproxyClusterEntity> findByName(String name);
}

/*
 * Gives the standard JPA create, read, update and delete operations for tag rows by Long id.
 */
package com.veldevel.ocp.core.tag.entity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TagRepository extends JpaRepository<TagEntity, Long> {
}

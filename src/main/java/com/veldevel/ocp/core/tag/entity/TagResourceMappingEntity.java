/*
 * Maps a row of tag_resource_mapping, which links one tag to one resource named by its id and
 * type.
 */
package com.veldevel.ocp.core.tag.entity;

import com.veldevel.ocp.core.metadb.repo.tag.TagResourceType;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Data;

@Data
@Entity
@Table(name = "tag_resource_mapping")
public class TagResourceMappingEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * optional = false makes the tag required, so a mapping cannot be saved without one.
     */
    @ManyToOne(optional = false)
    private TagEntity tag;
    private Long resourceId;
    /**
     * Stored as the constant's name, so renaming a TagResourceType constant no longer matches
     * existing rows.
     */
    @Enumerated(EnumType.STRING)
    private TagResourceType resourceType;

}

/*
 * Maps a row of the tag table: a database-generated id plus a key and a value, stored in the
 * tag_key and tag_value columns.
 */
package com.veldevel.ocp.core.tag.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

@Data
@Entity
@Table(name = "tag")
public class TagEntity {

    /**
     * The database assigns the id on insert, so it is null until the entity is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @Column(name = "tag_key")
    private String key;
    @Column(name = "tag_value")
    private String value;

}

/*
 * JPA entity mapped to table compute_system_checker_status. It keeps one host's check outcome, and
 * its id stays null until the database assigns it from an identity column on insert.
 */
package com.veldevel.ocp.compute.checker.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

/**
 * The latest system check of a host.
 */
@Data
@Entity
@Table(name = "compute_system_checker_status")
public class SystemCheckerStatusEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private Long hostId;
    private Long taskId;
    private String status;
    private Integer riskyCount;
    // comma-separated product types
    private String productTypes;

}

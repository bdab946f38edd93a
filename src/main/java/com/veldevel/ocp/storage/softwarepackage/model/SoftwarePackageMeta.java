package com.veldevel.ocp.storage.softwarepackage.model;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

/**
 * A software package known to the metadb.
 */
@Data
@Entity
@Table(name = "software_package")
public class SoftwarePackageMeta {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String name;
    private String fileName;
    private String version;
    private String buildNumber;
    private String architecture;
    /**
     * SHA-256, hex.
     */
    private String checksum;
    /**
     * Local file path or URL of the package file.
     */
    private String location;
}

/*
 * Spring Data JPA repository for software package rows, keyed by their Long id, with no queries of
 * its own.
 */
package com.veldevel.ocp.storage.softwarepackage;

import com.veldevel.ocp.storage.softwarepackage.model.SoftwarePackageMeta;

import org.springframework.data.jpa.repository.JpaRepository;

public interface SoftwarePackageRepository extends JpaRepository<SoftwarePackageMeta, Long> {
}

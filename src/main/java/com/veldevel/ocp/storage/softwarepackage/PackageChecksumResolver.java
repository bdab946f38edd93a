/*
 * Wraps a stored checksum with its algorithm name as a ResolvedChecksum, for either an
 * object-storage entry or a software package. Both overloads label it SHA-256 and pass the hex
 * string through unchanged.
 */
package com.veldevel.ocp.storage.softwarepackage;

import com.veldevel.ocp.common.util.hash.ResolvedChecksum;
import com.veldevel.ocp.storage.object.model.ObjectStorageMeta;
import com.veldevel.ocp.storage.softwarepackage.model.SoftwarePackageMeta;

/**
 * Stored checksums are SHA-256 in hex.
 */
public final class PackageChecksumResolver {
    private static final String SHA_256 = "SHA-256";

    private PackageChecksumResolver() {
    }

    public static ResolvedChecksum resolve(ObjectStorageMeta meta) {
        return new ResolvedChecksum(SHA_256, meta.getChecksum());
    }

    public static ResolvedChecksum resolve(SoftwarePackageMeta meta) {
        return new ResolvedChecksum(SHA_256, meta.getChecksum());
    }
}

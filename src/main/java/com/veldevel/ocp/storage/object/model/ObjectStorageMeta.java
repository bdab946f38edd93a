/*
 * Carries a stored object's name and its SHA-256 hex checksum; Lombok generates accessors,
 * equality and both constructors.
 */
package com.veldevel.ocp.storage.object.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ObjectStorageMeta {
    private String name;
    /**
     * SHA-256, hex.
     */
    private String checksum;
}

package com.veldevel.ocp.core.metadb.repo.iam;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Resource ids ("*" for all); include makes them an allow list, otherwise a deny list.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class IdentifiersSet {
    private Set<String> ids;
    private boolean include;
}

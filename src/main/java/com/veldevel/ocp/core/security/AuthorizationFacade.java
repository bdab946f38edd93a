// Stand-in for the permission service: the current user may read and change every resource.
package com.veldevel.ocp.core.security;

import com.veldevel.ocp.core.metadb.repo.iam.IdentifiersSet;

import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class AuthorizationFacade {

    /**
     * "*" stands for every id; as a deny list (include = false) it excludes none.
     */
    public IdentifiersSet getAuthorizedIdentifiers(String resourceType, String action) {
        return new IdentifiersSet(Set.of("*"), false);
    }
}

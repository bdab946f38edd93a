// Stand-in for the IAM resource filter: the current user may read and change every resource.
package com.veldevel.ocp.core.security.util;

import java.util.Collection;
import java.util.function.Function;

import org.springframework.stereotype.Component;

@Component
public class ResourceFilterHelper {

    public <T> void validateResourcesAccessible(String permission, Collection<T> resources,
            Function<T, Long> idExtractor) {
        // every resource is accessible
    }

}

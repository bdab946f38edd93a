// Stand-in for the organization/IAM service: keeps which organization owns a resource in memory.
package com.veldevel.ocp.core.security.organization;

import com.veldevel.ocp.core.constant.iam.ResourceType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

@Service
public class OrganizationService {

    /**
     * The key is the resource type's text and the id joined by a colon, for example "HOST:7", and
     * the value is the owning organization id. The map lives in memory only, so it starts empty on
     * each run.
     */
    private final Map<String, Long> resourceToOrganization = new ConcurrentHashMap<>();

    public void addResource(Long organizationId, ResourceType type, Long resourceId) {
        // A null organization is skipped, since ConcurrentHashMap rejects null values.
        if (organizationId != null) {
            // Adding the same resource again replaces its owner.
            resourceToOrganization.put(type + ":" + resourceId, organizationId);
        }
    }

    public void deleteResource(ResourceType type, Long resourceId) {
        // Removing a resource that was never added does nothing.
        resourceToOrganization.remove(type + ":" + resourceId);
    }

}

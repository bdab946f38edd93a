// Stand-in for the organization/IAM service: binds resources to the current user's organization.
package com.veldevel.ocp.core.security.organization;

import com.veldevel.ocp.core.constant.iam.ResourceType;
import com.veldevel.ocp.core.security.AuthenticationFacade;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OrganizationResourceManager {

    @Autowired
    private OrganizationService organizationService;
    @Autowired
    private AuthenticationFacade authenticationFacade;

    /**
     * Records the resource as owned by the organization id that authenticationFacade gives, read
     * from the ocp.auth.org-id setting. When that id is null, nothing is recorded, because
     * OrganizationService skips a null organization.
     */
    public void addResourceForCurrentOrganization(ResourceType type, Long resourceId) {
        organizationService.addResource(authenticationFacade.currentOrgId(), type, resourceId);
    }

}

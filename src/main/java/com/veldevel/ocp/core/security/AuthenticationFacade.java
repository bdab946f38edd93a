// Stand-in for the sign-in service: the current user is the one named by the ocp.auth.* settings.
package com.veldevel.ocp.core.security;

import lombok.Getter;
import lombok.experimental.Accessors;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Getter
@Accessors(fluent = true)
@Component
public class AuthenticationFacade {
    @Value("${ocp.auth.user-id}")
    private Long currentUserId;
    @Value("${ocp.auth.user-name}")
    private String currentUserName;
    @Value("${ocp.auth.org-id}")
    private Long currentOrgId;
}

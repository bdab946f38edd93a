/*
 * Input for an AGENT credential: the host whose agent it serves, and the username and password
 * stored for it.
 */
package com.veldevel.ocp.service.credential.param;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AgentCredentialProperty {

    private Long hostId;
    private String username;
    private String password;

}

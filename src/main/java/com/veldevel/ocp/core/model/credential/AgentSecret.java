/*
 * Login of a host agent's HTTP endpoint, with an optional auth type.
 */
package com.veldevel.ocp.core.model.credential;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class AgentSecret {

    private String username;
    private String password;
    // HttpAuthType name; null means BASIC
    private String authType;

}

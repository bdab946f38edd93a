/*
 * Tells whether a user exists; the value is a Boolean, so it is null when unset.
 */
package com.veldevel.ocp.executor.model.system;

import lombok.Data;

@Data
public class UserInfo {
    private Boolean exists;
}

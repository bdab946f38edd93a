/*
 * Kinds of target a credential binding can name, stored by constant name.
 */
package com.veldevel.ocp.core.constant.credential;

public enum AccessTargetType {
    HOST,
    AGENT
}

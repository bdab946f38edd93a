package com.veldevel.ocp.core.constant.credential;

/**
 * Three SSH credential kinds; code that switches on them must handle each of the three.
 */
public enum SshType {
    PASSWORD,
    PRIVATE_KEY,
    LOCAL_PRIVATE_KEY
}

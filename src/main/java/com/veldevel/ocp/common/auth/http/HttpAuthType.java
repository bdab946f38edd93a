/*
 * Kinds of HTTP authentication an HttpAuthentication value can carry.
 */
package com.veldevel.ocp.common.auth.http;

public enum HttpAuthType {
    BASIC,
    DIGEST
}

/*
 * Immutable HTTP credentials tagged with their scheme. The constructor is private, so instances
 * come only from the basic and digest factories, which differ only in the type they set.
 */
package com.veldevel.ocp.common.auth.http;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class HttpAuthentication {
    private final HttpAuthType type;
    private final String username;
    private final String password;

    public static HttpAuthentication basic(String username, String password) {
        return new HttpAuthentication(HttpAuthType.BASIC, username, password);
    }

    public static HttpAuthentication digest(String username, String password) {
        return new HttpAuthentication(HttpAuthType.DIGEST, username, password);
    }
}

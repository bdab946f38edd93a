/*
 * Immutable SSH login data built through the static factories. userPass leaves the key fields
 * null, and privateKey leaves the password null. SshChannel offers a password identity when the
 * password is non-null and key identities when the private key is non-null.
 */
package com.veldevel.ocp.common.auth.ssh;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Either a password or a private key (PEM/OpenSSH text) with an optional passphrase.
 */
@Getter
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class SshAuthentication {
    private final String username;
    private final String password;
    private final String privateKey;
    private final String passphrase;

    public static SshAuthentication userPass(String username, String password) {
        return new SshAuthentication(username, password, null, null);
    }

    public static SshAuthentication privateKey(String username, String privateKey) {
        // Passes a null passphrase, which suits unencrypted keys.
        return privateKey(username, privateKey, null);
    }

    public static SshAuthentication privateKey(String username, String privateKey, String passphrase) {
        return new SshAuthentication(username, null, privateKey, passphrase);
    }
}

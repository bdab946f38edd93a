package com.veldevel.ocp.service.credential.param;

import com.veldevel.ocp.core.constant.credential.SshType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SshCredentialProperty {

    private String username;
    private SshType type;
    // the password, or the private key for key types
    private String passphrase;

}

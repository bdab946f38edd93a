package com.veldevel.ocp.core.model.credential;

import com.veldevel.ocp.core.constant.credential.SshType;
import com.veldevel.ocp.core.model.host.Host;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SshSecret {

    private String username;
    private SshType type;
    // the password, or the private key for key types
    private String passphrase;
    // hosts bound to the credential
    private List<Host> hosts;

}

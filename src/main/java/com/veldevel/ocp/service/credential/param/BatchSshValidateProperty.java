/*
 * Names the stored credential to test and the addresses to try it on; validation reads the IP and
 * SSH port of each pair but not its VPC id.
 */
package com.veldevel.ocp.service.credential.param;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
public class BatchSshValidateProperty {

    private Long credentialId;
    private List<AddressPair> addressPairs;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class AddressPair {

        private String ip;
        private Integer sshPort;
        private Long vpcId;

    }

}

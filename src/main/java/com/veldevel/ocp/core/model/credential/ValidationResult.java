/*
 * Outcome of checking a credential against hosts, with one detail per host checked.
 */
package com.veldevel.ocp.core.model.credential;

import com.veldevel.ocp.core.constant.credential.ConnectionResult;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ValidationResult {

    private List<ValidationDetail> details;

    /**
     * One host's result: the IP and SSH port tried, the connection outcome and a message.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ValidationDetail {

        private String ip;
        private Integer sshPort;
        private ConnectionResult connectionResult;
        private String message;

    }

}

/*
 * Outcome of one SSH command: its exit status together with its standard output and error text.
 */
package com.veldevel.ocp.executor.model.response;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class SshResponse {
    private Integer exitStatus;
    private String out;
    private String err;
}

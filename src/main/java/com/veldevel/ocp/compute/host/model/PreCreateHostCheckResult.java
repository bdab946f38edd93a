/*
 * Per-IP outcome of a check run before host creation, with the result kept as a plain string.
 */
package com.veldevel.ocp.compute.host.model;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class PreCreateHostCheckResult {

    private String ip;
    // "SUCCESS" or "APSARA_CHECK_FAILED"
    private String result;

}

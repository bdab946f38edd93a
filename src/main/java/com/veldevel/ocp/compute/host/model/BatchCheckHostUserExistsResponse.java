/*
 * Response of a batch user check: an overall flag plus per-host results.
 */
package com.veldevel.ocp.compute.host.model;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class BatchCheckHostUserExistsResponse {

    private boolean successful;
    private List<CheckHostUserExistsResult> testResults;

}

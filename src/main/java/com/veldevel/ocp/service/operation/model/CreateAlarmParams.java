/*
 * Values for one operation-result alarm, built with the builder; each field becomes one alarm
 * label.
 */
package com.veldevel.ocp.service.operation.model;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class CreateAlarmParams {

    private String hostIP;
    private String hostName;
    private String operator;
    private boolean successful;
    private String failedReason;
    private String operationName;

}

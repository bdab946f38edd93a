package com.veldevel.ocp.core.operation.status.model;

import com.veldevel.ocp.core.i18n.ErrorCodes;

import java.time.OffsetDateTime;

import lombok.Builder;
import lombok.Value;

/**
 * What is known of an object's latest transition into its current status. The diagnosis fields are
 * null when the transition carried no diagnosed exception.
 */
@Value
@Builder
public class StatusAnalysis {
    String status;
    OffsetDateTime transitionTime;
    String type;
    ErrorCodes errorCode;
    String errorMessage;
    String reason;
    String action;
}

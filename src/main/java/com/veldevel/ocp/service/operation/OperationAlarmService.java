/*
 * Turns the outcome of one operation into a single alarm of a fixed type, with the host, operator,
 * operation and result as labels.
 */
package com.veldevel.ocp.service.operation;

import com.veldevel.ocp.alarm.OcpAlarmService;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpLabels;
import com.veldevel.ocp.service.operation.model.CreateAlarmParams;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Reports the result of an operation on a host as an info alarm.
 */
@Service
public class OperationAlarmService {

    /**
     * Alarm type set on every alarm this service creates.
     */
    public static final String OPERATION_RESULT_INFO_ALARM = "ocp_operation_result_info";

    @Autowired
    private OcpAlarmService ocpAlarmService;

    public void infoOperationResult(CreateAlarmParams params) {
        OcpLabels labels = new OcpLabels();
        labels.put("svr_ip", params.getHostIP());
        labels.put("host_name", params.getHostName());
        labels.put("operator", params.getOperator());
        labels.put("operation_name", params.getOperationName());
        // The boolean becomes the string "true" or "false"; failed_reason is copied as given and
        // may be null.
        labels.put("successful", String.valueOf(params.isSuccessful()));
        labels.put("failed_reason", params.getFailedReason());
        ocpAlarmService.create(new OcpAlarm().alarmType(OPERATION_RESULT_INFO_ALARM).labels(labels));
    }

}

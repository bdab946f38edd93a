/*
 * Supplies the alarm module with the current host list. After injection, init registers
 * buildHostAlarmInfo as a callback with IHostAlarmWrapperService. Each time the callback is
 * invoked, it reads all hosts from HostServiceImpl and turns each one into an AlarmHost holding
 * its inner IP and name.
 */
package com.veldevel.ocp.compute.host.service;

import com.veldevel.ocp.alarm.IHostAlarmWrapperService;
import com.veldevel.ocp.alarm.model.AlarmHost;
import com.veldevel.ocp.core.model.host.HostOverview;

import jakarta.annotation.PostConstruct;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OcpHostAlarmInfoProvider {

    @Autowired
    private HostServiceImpl hostService;
    @Autowired
    private IHostAlarmWrapperService hostAlarmWrapperService;

    @PostConstruct
    public void init() {
        // Registration happens in @PostConstruct, so both injected services are set before the
        // method reference is handed over.
        hostAlarmWrapperService.addHostAlarmInfoProvider(this::buildHostAlarmInfo);
    }

    private List<AlarmHost> buildHostAlarmInfo() {
        // The host list is read again on each invocation; nothing is cached between calls.
        return hostService.findAll().stream().map(this::buildHost).collect(Collectors.toList());
    }

    private AlarmHost buildHost(HostOverview host) {
        return AlarmHost.builder()
                .ip(host.getInnerIpAddress())
                .name(host.getName())
                .build();
    }

}

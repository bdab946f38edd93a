/*
 * Integration test checking that a host saved by HostFixtures with status AVAILABLE appears in the
 * alarm wrapper service's host list.
 */
package com.veldevel.ocp.compute.host.service;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.alarm.IHostAlarmWrapperService;
import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.support.HostFixtures;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class OcpHostAlarmInfoProviderTest {

    @Autowired
    private IHostAlarmWrapperService hostAlarmWrapperService;
    @Autowired
    private HostFixtures fixtures;

    @Test
    void alarmServiceSeesEveryHostsIpAndName() {
        HostEntity host = fixtures.host(HostStatus.AVAILABLE);
        // A single entry must match both inner IP and name; other hosts may be listed too, hence
        // anyMatch.
        assertTrue(hostAlarmWrapperService.getHosts().stream().anyMatch(h ->
                host.getInnerIpAddress().equals(h.getIp()) && host.getName().equals(h.getName())));
    }
}

/*
 * Gathers the settings this code reads. Spring injects each one from the property named in its
 * @Value placeholder, and Lombok exposes it through a getter. No placeholder gives a default, so a
 * missing key stops the bean from being created. Spring converts each text to the field's type,
 * such as a number, a boolean or an enum constant.
 */
package com.veldevel.ocp.core.property;

import com.veldevel.ocp.core.task.util.ClockDiff;

import lombok.Getter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Settings; defaults in application.properties.
 */
@Getter
@Component
public class PropertyManager {
    @Value("${ocp.version}")
    private String ocpVersion;
    @Value("${ocp.full-version}")
    private String ocpFullVersion;
    /**
     * Read as a boolean, so the property text must be true or false.
     */
    @Value("${ocp.build-version-check}")
    private boolean ocpBuildVersionCheck;
    @Value("${ocp.agent.full-version}")
    private String ocpAgentFullVersion;
    @Value("${ocp.agent.home-path}")
    private String ocpAgentHomePath;
    // hosts whose agent changed within this many minutes are left out of the version check
    @Value("${ocp.agent.version-check-offset-minutes}")
    private long ocpAgentVersionCheckOffsetMinutes;
    // milliseconds
    @Value("${ocp.remote-command.default-timeout}")
    private Integer remoteCommandDefaultTimeout;
    // milliseconds
    @Value("${ocp.check-host.http-read-timeout}")
    private Integer checkHostHttpReadTimeout;
    /**
     * A pool size for agent checks, kept apart from the general host check pool size below.
     */
    @Value("${ocp.check-host.agent-pool-size}")
    private int hostAgentCheckPoolSize;
    @Value("${ocp.check-host.pool-size}")
    private int hostCheckPoolSize;
    @Value("${ocp.check-host.clock-diff.enabled}")
    private boolean enableCheckHostClockDiff;
    /**
     * The property text must match a ClockDiffMode constant's name, or conversion fails when the
     * bean is built.
     */
    @Value("${ocp.check-host.clock-diff.mode}")
    private ClockDiff.ClockDiffMode clockDiffMode;
    // the SOCKS5 proxy that reaches hosts in other VPCs
    @Value("${ocp.ic.host-address}")
    private String icHostAddress;
    @Value("${ocp.ic.socks-port}")
    private Integer icSocksPort;
}

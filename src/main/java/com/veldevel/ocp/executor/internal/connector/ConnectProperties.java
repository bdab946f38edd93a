package com.veldevel.ocp.executor.internal.connector;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.veldevel.ocp.executor.internal.auth.Authentication;

import java.util.Map;

import lombok.Builder;
import lombok.Data;
import lombok.ToString;

/**
 * Where and how to reach a host. Diagnoses carry these properties, so the credentials stay out of
 * their JSON and of log lines.
 */
@Data
@Builder
public class ConnectProperties {
    private String hostAddress;
    private Integer sshPort;
    private Integer httpPort;
    private Integer monitorPort;
    @JsonIgnore
    @ToString.Exclude
    private Authentication authentication;
    /**
     * Null means a direct connection.
     */
    private Socks5Proxy proxy;
    private Map<String, Object> extHttpHeaders;
}

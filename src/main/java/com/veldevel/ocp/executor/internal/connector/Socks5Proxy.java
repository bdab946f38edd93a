/*
 * Immutable, builder-built pair of the host address and SOCKS port for a SOCKS5 proxy.
 */
package com.veldevel.ocp.executor.internal.connector;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class Socks5Proxy {
    private final String hostAddress;
    private final Integer socksPort;
}

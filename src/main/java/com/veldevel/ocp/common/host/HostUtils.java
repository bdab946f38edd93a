package com.veldevel.ocp.common.host;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class HostUtils {

    /**
     * The address this server's host name resolves to; the loopback address when it does not resolve.
     */
    public static String getLocalIp() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }
}

package com.veldevel.ocp.common.util;

import com.google.common.net.InetAddresses;

import java.net.Inet6Address;

public class IPUtils {

    /**
     * One stored form per address: IPv6 literals are compressed and lower-cased ("0:0::1" gives "::1"),
     * brackets and blanks removed. A value that is not an IP literal is only trimmed.
     */
    public static String ipNormalize(String ip) {
        if (ip == null) {
            return null;
        }
        String trimmed = StringUtils.strip(ip.trim(), "[]");
        return InetAddresses.isInetAddress(trimmed)
                ? InetAddresses.toAddrString(InetAddresses.forString(trimmed)) : trimmed;
    }

    public static boolean isIPV6(String ip) {
        String normalized = ipNormalize(ip);
        return normalized != null && InetAddresses.isInetAddress(normalized)
                && InetAddresses.forString(normalized) instanceof Inet6Address;
    }

    /**
     * Wraps an IPv6 address in brackets, so it can be followed by ":port"; others are returned as given.
     */
    public static String warpIP(String ip) {
        return isIPV6(ip) ? "[" + ipNormalize(ip) + "]" : ip;
    }

    public static String serverName(String ip, Integer port) {
        return warpIP(ip) + ":" + port;
    }
}

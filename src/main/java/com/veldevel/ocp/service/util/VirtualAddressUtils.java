package com.veldevel.ocp.service.util;

public class VirtualAddressUtils {

    /**
     * The host name that the VPC's SOCKS5 proxy resolves to the inner IP: "<ip, '.' and ':' as '-'>.<vpc>.vpc",
     * e.g. ("vpc1", "10.0.0.5") gives "10-0-0-5.vpc1.vpc".
     */
    public static String getVirtualAddress(String vpcName, String ip) {
        return ip.replace('.', '-').replace(':', '-') + "." + vpcName + ".vpc";
    }
}

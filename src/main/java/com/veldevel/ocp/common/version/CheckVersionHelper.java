package com.veldevel.ocp.common.version;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class CheckVersionHelper {

    public static boolean isVersionConsistent(String version, String agentVersion) {
        String shortVersion = new Version(version).getShortVersion();
        return shortVersion != null && shortVersion.equals(new Version(agentVersion).getShortVersion());
    }

    public static boolean isBuildVersionConsistent(String fullVersion, String agentVersion) {
        return Objects.equals(getPre8BuildVersion(fullVersion), getPre8BuildVersion(agentVersion));
    }

    /**
     * The first 8 characters of the build version (the build date of a "yyyyMMddHHmmss" build), e.g.
     * "4.2.1-20240312103000" gives "20240312"; null when there is no build version.
     */
    public static String getPre8BuildVersion(String fullVersion) {
        return StringUtils.left(new Version(fullVersion).getBuildVersion(), 8);
    }
}

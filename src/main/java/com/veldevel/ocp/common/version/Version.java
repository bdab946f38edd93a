package com.veldevel.ocp.common.version;

import com.veldevel.ocp.common.util.StringUtils;

import lombok.Getter;

/**
 * A version written as "short-build", e.g. "4.2.1-20240312103000": short version "4.2.1", build
 * version "20240312103000". A text without "-" is a short version with no build version.
 */
@Getter
public class Version {
    private final String fullVersion;
    private final String shortVersion;
    private final String buildVersion;

    public Version(String fullVersion) {
        this.fullVersion = fullVersion;
        this.shortVersion = StringUtils.substringBefore(fullVersion, "-");
        this.buildVersion = StringUtils.contains(fullVersion, "-") ? StringUtils.substringAfter(fullVersion, "-")
                : null;
    }

    public Version(String version, long buildNumber) {
        this(version + "-" + buildNumber);
    }
}

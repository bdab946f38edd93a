package com.veldevel.ocp.common.host;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Parses an operating-system string "name version [architecture]", e.g. "CentOS Linux 7.9.2009 x86_64":
 * name "CentOS Linux", version "7.9.2009", architecture "x86_64". The version is the first word that
 * starts with a digit; the architecture is the last word when it is a known one.
 */
public class HostInfoHelper {
    private static final List<String> ARCHITECTURES =
            Arrays.asList("x86_64", "amd64", "aarch64", "arm64", "ppc64le", "s390x", "i386", "i686", "loongarch64");

    public static String parseOsName(String os) {
        String[] words = words(os);
        int version = versionIndex(words);
        return version > 0 ? String.join(" ", Arrays.copyOf(words, version)) : StringUtils.trimToNull(os);
    }

    public static String parseOsVersion(String os) {
        String[] words = words(os);
        int version = versionIndex(words);
        return version >= 0 ? words[version] : null;
    }

    public static String parseOsArchitecture(String os) {
        String[] words = words(os);
        String last = words.length > 0 ? words[words.length - 1] : null;
        return ARCHITECTURES.contains(last) ? last : null;
    }

    private static String[] words(String os) {
        return StringUtils.split(StringUtils.defaultString(os));
    }

    private static int versionIndex(String[] words) {
        for (int i = 0; i < words.length; i++) {
            if (Character.isDigit(words[i].charAt(0))) {
                return i;
            }
        }
        return -1;
    }
}

package com.veldevel.ocp.service.bindcpucore.utils;

import java.util.BitSet;

import org.apache.commons.lang3.StringUtils;

public class CpuCoreRangeUtils {

    /**
     * True when the process's actual bind range differs from the configured one as CPU sets
     * ("0-3,8" equals "8,0,1-3"). An unknown (empty) actual range counts as different.
     */
    public static boolean checkCpuBindCoreConfig(String agentRange, String metaDbRange) {
        return StringUtils.isBlank(agentRange) || !toCpuSet(agentRange).equals(toCpuSet(metaDbRange));
    }

    private static BitSet toCpuSet(String range) {
        BitSet cpus = new BitSet();
        for (String part : StringUtils.split(StringUtils.deleteWhitespace(StringUtils.defaultString(range)), ',')) {
            String[] bounds = part.split("-");
            cpus.set(Integer.parseInt(bounds[0]), Integer.parseInt(bounds[bounds.length - 1]) + 1);
        }
        return cpus;
    }

}

/*
 * Checks checkCpuBindCoreConfig, which returns true (an alarm) unless both CPU lists name the same
 * set of cores. Order, spaces and ranges such as "5-5" do not matter. A different set, a null
 * second list, two empty strings or a null first list all give true.
 */
package com.veldevel.ocp.service.bindcpucore.utils;

import static com.veldevel.ocp.service.bindcpucore.utils.CpuCoreRangeUtils.checkCpuBindCoreConfig;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CpuCoreRangeUtilsTest {

    @Test
    void alarmOnlyWhenCpuSetsDifferOrAgentRangeUnknown() {
        assertFalse(checkCpuBindCoreConfig("0-3,8", "8, 0,1-3"));
        assertFalse(checkCpuBindCoreConfig("5", "5-5"));
        assertTrue(checkCpuBindCoreConfig("0-3", "0-4"));
        assertTrue(checkCpuBindCoreConfig("0-3", null));
        assertTrue(checkCpuBindCoreConfig("", ""));
        assertTrue(checkCpuBindCoreConfig(null, "0-3"));
    }

}

/*
 * Checks that RpcPortFinder maps an inner RPC port through "published:inner" entries. A match
 * returns the published side, no match returns the inner port unchanged, and a malformed entry met
 * before the match throws UnexpectedException.
 */
package com.veldevel.ocp.compute.host.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.veldevel.ocp.core.exception.UnexpectedException;

import java.util.List;

import org.junit.jupiter.api.Test;

class RpcPortFinderTest {

    @Test
    void mapsInnerPortToPublishedPort() {
        assertEquals("30882", RpcPortFinder.findRpcPort("2882", List.of("30881:2881", "30882:2882", "bad")));
        assertEquals("2882", RpcPortFinder.findRpcPort("2882", List.of("30881:2881")));
        assertThrows(UnexpectedException.class, () -> RpcPortFinder.findRpcPort("2882", List.of("bad", "30882:2882")));
    }

}

/*
 * Maps an RPC inner port to its published port, using entries of the form publishPort:innerPort.
 */
package com.veldevel.ocp.compute.host.util;

import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;

import java.util.Collection;

import org.apache.commons.collections4.CollectionUtils;

public class RpcPortFinder {

    /**
     * Returns the publish side of the first entry whose inner side matches, so 2882 with
     * [12882:2882] gives 12882. With no match, or an empty collection, the inner port is returned
     * unchanged. Only entries checked before a match are validated.
     */
    public static String findRpcPort(String rpcInnerPort, Collection<String> publishPorts) {
        if (CollectionUtils.isEmpty(publishPorts)) {
            return rpcInnerPort;
        }

        // each entry is "publishPort:innerPort"
        for (String publishPort : publishPorts) {
            String[] ports = publishPort.split(":");
            if (ports.length != 2) {
                throw new UnexpectedException(ErrorCodes.COMMON_UNEXPECTED);
            }

            if (ports[1].equals(rpcInnerPort)) {
                rpcInnerPort = ports[0];
                break;
            }
        }

        return rpcInnerPort;
    }
}

/*
 * Builds row-lock keys: table compute_host with id 7 gives row:compute_host:7.
 */
package com.veldevel.ocp.core.distributed.lock;

public class LockKeys {

    public static String rowKey(String table, String id) {
        return "row:" + table + ":" + id;
    }
}

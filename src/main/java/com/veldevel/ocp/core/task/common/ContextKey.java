/*
 * Names the context entries that tasks share. getValue gives the lower-case constant name, so
 * HOST_ID becomes "host_id", the string key that Context stores.
 */
package com.veldevel.ocp.core.task.common;

public enum ContextKey {
    HOST_ID,
    HOST_IP,
    SSH_PORT,
    HOST_CREDENTIAL_ID,
    HOST_NAME,
    HOST_IDS,
    OCP_MANAGER_AGENT_HTTP_PORT,
    OCP_MONITOR_AGENT_HTTP_PORT,
    OCP_AGENT_HOME_PATH,
    OCP_AGENT_ORIGIN_VERSION,
    SOFTWARE_PACKAGE_ID,
    MONAGENT_CPU_QUOTA,
    MONAGENT_MEMORY_QUOTA;

    public String getValue() {
        return name().toLowerCase();
    }
}

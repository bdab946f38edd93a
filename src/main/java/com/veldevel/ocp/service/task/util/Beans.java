/*
 * Each static getter looks one service up through BeanUtils at call time, so code that is not
 * injected reaches it. Nothing is cached, and every call repeats the lookup.
 */
package com.veldevel.ocp.service.task.util;

import com.veldevel.ocp.alarm.OcpAlarmService;
import com.veldevel.ocp.compute.agent.HostAgentService;
import com.veldevel.ocp.compute.host.HostCredentialManager;
import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.compute.host.HostServiceManager;
import com.veldevel.ocp.compute.vpc.VpcService;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.monitor.MetricPublishService;
import com.veldevel.ocp.service.credential.CredentialService;

/**
 * Beans for code that is not itself a bean.
 */
public class Beans {

    public static MetricPublishService metricPublishService() {
        return BeanUtils.getBean(MetricPublishService.class);
    }

    public static OcpAlarmService ocpAlarmService() {
        return BeanUtils.getBean(OcpAlarmService.class);
    }

    /**
     * Host tasks use it to read an agent record's home path and to delete the agent with its
     * processes.
     */
    public static HostAgentService hostAgentService() {
        return BeanUtils.getBean(HostAgentService.class);
    }

    public static HostService hostService() {
        return BeanUtils.getBean(HostService.class);
    }

    public static HostCredentialManager hostCredentialManager() {
        return BeanUtils.getBean(HostCredentialManager.class);
    }

    /**
     * InstallOcpAgentTask reads the host's agent secret through this service.
     */
    public static CredentialService credentialService() {
        return BeanUtils.getBean(CredentialService.class);
    }

    /**
     * Host tasks read the remote command timeout and the agent home path from here.
     */
    public static PropertyManager propertyManager() {
        return BeanUtils.getBean(PropertyManager.class);
    }

    public static HostServiceManager hostServiceManager() {
        return BeanUtils.getBean(HostServiceManager.class);
    }

    public static VpcService vpcService() {
        return BeanUtils.getBean(VpcService.class);
    }
}

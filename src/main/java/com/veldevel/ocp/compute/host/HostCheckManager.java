/*
 * Contract for checking the status of a given host.
 */
package com.veldevel.ocp.compute.host;

import com.veldevel.ocp.core.model.host.Host;

public interface HostCheckManager {

    void checkHostStatus(Host host);

}

/*
 * Read contract for hosts: one by id, a page filtered by QueryHostParams, or all hosts as
 * HostOverview summaries.
 */
package com.veldevel.ocp.compute.host;

import com.veldevel.ocp.compute.host.param.QueryHostParams;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.core.model.host.HostOverview;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface HostService {

    Host findHost(long id);

    Page<Host> findAll(QueryHostParams params, Pageable pageable);

    List<HostOverview> findAll();

}

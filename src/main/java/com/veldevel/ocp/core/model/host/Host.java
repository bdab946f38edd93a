/*
 * API model of a host, combining columns of the host entity with agent data and extra fields. The
 * from factory fills only the entity-derived fields; tags, system check results, the operating
 * task and the status analysis stay null until a caller sets them.
 */
package com.veldevel.ocp.core.model.host;

import com.veldevel.ocp.core.constant.compute.HostAgentStatus;
import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.operation.status.model.StatusAnalysis;
import com.veldevel.ocp.core.tag.model.Tag;

import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.Data;

@Data
public class Host {

    private Long id;
    private String name;
    private String innerIpAddress;
    private Integer sshPort;
    private HostStatus status;
    private Long vpcId;
    private List<ServiceSummary> services;
    private OffsetDateTime updateTime;
    private String hostAgentVersion;
    private HostAgentStatus hostAgentStatus;
    private List<HostTag> hostTags;
    private List<Tag> tags;
    private Long checkSystemInfoTaskId;
    private String checkSystemInfoStatus;
    private Integer checkSystemInfoRiskyCount;
    private List<String> checkSystemInfoProductTypes;
    private Long operatingTaskInstanceId;
    private StatusAnalysis statusAnalysis;

    public static Host from(HostEntity entity) {
        Host host = new Host();
        host.setId(entity.getId());
        host.setName(entity.getName());
        host.setInnerIpAddress(entity.getInnerIpAddress());
        host.setSshPort(entity.getSshPort());
        host.setStatus(entity.getStatus());
        // A host without a VPC yields a null vpcId instead of failing on a null reference.
        host.setVpcId(entity.getVpc() == null ? null : entity.getVpc().getId());
        // A null services collection is treated as empty, so services is never null after from.
        // Each service keeps only its type and name.
        host.setServices(Optional.ofNullable(entity.getServices()).orElse(Collections.emptyList()).stream()
                .map(s -> new ServiceSummary(s.getType(), s.getName()))
                .collect(Collectors.toList()));
        host.setUpdateTime(entity.getUpdateTime());
        // Without an agent row, hostAgentVersion and hostAgentStatus stay null.
        HostAgentEntity agent = entity.getAgent();
        if (agent != null) {
            host.setHostAgentVersion(agent.getVersion());
            host.setHostAgentStatus(agent.getStatus());
        }
        return host;
    }

}

/*
 * Converts between host entities, request objects and API models. Reads go through mapToModel,
 * which either delegates to Host.from or flattens an overview entity and its linked IDC, region,
 * host type and VPC into a HostOverview. Writes go through the two request mappers. They build
 * unsaved HostEntity objects with normalized IPs and leave relations such as IDC and host type for
 * the caller to set.
 */
package com.veldevel.ocp.compute.host.util;

import com.veldevel.ocp.common.host.HostInfoHelper;
import com.veldevel.ocp.common.util.IPUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.compute.host.param.BatchCreateHostRequest;
import com.veldevel.ocp.compute.host.param.ImportHostRequest;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostOverviewEntity;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.core.model.host.HostOverview;
import com.veldevel.ocp.core.model.host.ServiceSummary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class ModelConverter {

    public Host mapToModel(HostEntity entity) {
        return Host.from(entity);
    }

    /**
     * Dereferences idc, its region, hostType, vpc and kind without null checks, so a host missing
     * any of them throws NullPointerException.
     */
    public HostOverview mapToModel(HostOverviewEntity entity) {
        HostOverview host = new HostOverview();
        host.setId(entity.getId());
        host.setName(entity.getName());
        host.setDescription(entity.getDescription());
        host.setAlias(entity.getAlias());
        host.setSerialNumber(entity.getSerialNumber());
        host.setOperatingSystem(entity.getOperatingSystem());
        // Release and version are both parsed from the one operating system string rather than
        // read from separate fields.
        host.setOperatingSystemRelease(HostInfoHelper.parseOsName(entity.getOperatingSystem()));
        host.setOperatingSystemVersion(HostInfoHelper.parseOsVersion(entity.getOperatingSystem()));
        // The stored architecture is used when it passes the isNoneBlank filter; otherwise it is
        // parsed from the OS string. Optional.orElse evaluates its argument eagerly, so that parse
        // runs even when the stored value wins.
        host.setArchitecture(
                Optional.ofNullable(entity.getArchitecture()).filter(StringUtils::isNoneBlank).orElse(
                        HostInfoHelper.parseOsArchitecture(entity.getOperatingSystem())));
        host.setInnerIpAddress(entity.getInnerIpAddress());
        host.setSshPort(entity.getSshPort());
        host.setKind(entity.getKind().name());
        host.setPublishPorts(entity.getPublishPorts());
        host.setStatus(entity.getStatus());
        // A null service overview set becomes an empty list, so this path never leaves services
        // null.
        host.setServices(Optional.ofNullable(entity.getHostServiceOverviews()).orElse(Collections.emptySet())
                .stream().map(ServiceSummary::fromOverview)
                .collect(Collectors.toList()));
        host.setIdcId(entity.getIdc().getId());
        host.setIdcName(entity.getIdc().getName());
        host.setIdcDescription(entity.getIdc().getDescription());
        host.setTypeId(entity.getHostType().getId());
        host.setTypeName(entity.getHostType().getName());
        host.setTypeDescription(entity.getHostType().getDescription());
        host.setRegionId(entity.getIdc().getRegion().getId());
        host.setRegionName(entity.getIdc().getRegion().getName());
        host.setRegionDescription(entity.getIdc().getRegion().getDescription());
        host.setVpcId(entity.getVpc().getId());
        host.setVpcName(entity.getVpc().getName());
        host.setCreateTime(entity.getCreateTime());
        host.setUpdateTime(entity.getUpdateTime());
        host.setHardwareConfig(entity.getHardwareConfig());
        return host;
    }


    /**
     * Builds a new, unsaved entity from an import request, and the hostname becomes the entity
     * name.
     */
    public HostEntity mapImportRequestToEntity(ImportHostRequest request) {
        HostEntity entity = new HostEntity();
        entity.setInnerIpAddress(IPUtils.ipNormalize(request.getInnerIpAddress()));
        entity.setSshPort(request.getSshPort());
        entity.setSerialNumber(request.getSerialNumber());
        entity.setName(request.getHostname());
        entity.setOperatingSystem(request.getOperatingSystem());
        // A blank requested architecture falls back to parsing the OS string already set on the
        // entity, so the operating system must be assigned before this step.
        if (StringUtils.isBlank(request.getArchitecture())) {
            entity.setArchitecture(HostInfoHelper.parseOsArchitecture(entity.getOperatingSystem()));
        } else {
            entity.setArchitecture(request.getArchitecture());
        }
        entity.setKind(request.getKind());
        entity.setPublishPorts(request.getPublishPorts());
        entity.setDescription(request.getDescription());
        entity.setIoPerformance(request.getIoPerformance());
        return entity;
    }

    /**
     * Produces one entity per basic data entry, in list order, and an empty list gives an empty
     * result. SSH port, kind, publish ports and description are shared from the request, while IP
     * and serial number vary per host. Name and operating system stay unset.
     */
    public List<HostEntity> mapBatchCreateRequestToEntity(BatchCreateHostRequest request) {
        List<HostEntity> hostEntities = new ArrayList<>();
        for (BatchCreateHostRequest.HostBasicData basicData : request.getHostBasicDataList()) {
            HostEntity entity = new HostEntity();
            entity.setInnerIpAddress(IPUtils.ipNormalize(basicData.getInnerIpAddress()));
            entity.setSshPort(request.getSshPort());
            entity.setKind(request.getKind());
            entity.setPublishPorts(request.getPublishPorts());
            entity.setDescription(request.getDescription());
            entity.setSerialNumber(basicData.getSerialNumber());
            hostEntities.add(entity);
        }
        return hostEntities;
    }
}

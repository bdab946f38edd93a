/*
 * Looks up stored system-check rows by host id and turns a single row into a StatusInfo. A host
 * without a row gets a fixed NOT_CHECKED status with zero risky items and no product types.
 */
package com.veldevel.ocp.compute.checker;

import com.veldevel.ocp.compute.checker.entity.SystemCheckerStatusEntity;
import com.veldevel.ocp.compute.checker.entity.SystemCheckerStatusRepository;
import com.veldevel.ocp.compute.checker.model.StatusInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SystemCheckerService {

    public static final String NOT_CHECKED = "NOT_CHECKED";

    @Autowired
    private SystemCheckerStatusRepository repository;

    /**
     * Host id to its stored check row; hosts never checked are absent. The newest row wins.
     */
    public Map<Long, SystemCheckerStatusEntity> getSystemCheckerStatus(List<Long> hostIds) {
        // When a host has several rows, the merge keeps the one with the larger id. For example,
        // rows 7 and 9 for host 3 keep row 9.
        return repository.findByHostIdIn(hostIds).stream().collect(Collectors.toMap(
                SystemCheckerStatusEntity::getHostId, Function.identity(), (a, b) -> a.getId() > b.getId() ? a : b));
    }

    /**
     * A null entity, as returned by a map lookup for an unchecked host, yields NOT_CHECKED with a
     * risky count of 0, an empty product list and a null task id.
     */
    public StatusInfo getStatusByHostId(SystemCheckerStatusEntity entity) {
        if (entity == null) {
            return StatusInfo.builder().status(NOT_CHECKED).riskyCount(0).productTypes(Collections.emptyList())
                    .build();
        }
        // Product types are split on commas without trimming. "OB,PROXY" gives two entries, while
        // "OB, PROXY" keeps the leading space in " PROXY". The list has a fixed size.
        List<String> productTypes = StringUtils.isBlank(entity.getProductTypes()) ? Collections.emptyList()
                : Arrays.asList(entity.getProductTypes().split(","));
        return new StatusInfo(entity.getTaskId(), entity.getStatus(), entity.getRiskyCount(), productTypes);
    }

}

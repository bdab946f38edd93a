/*
 * Pages host overview rows by service type and name, limited to the host ids the current user is
 * authorized to READ. idSpec turns the authorization facade's identifier set into an id inclusion
 * or exclusion, and serviceTypeAndNameEqual adds a second id filter from a repository lookup. The
 * two specifications are combined with AND into one paged query.
 */
package com.veldevel.ocp.compute.host.manager;

import com.google.common.collect.Sets;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostOverviewEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostOverviewRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostSpecs;
import com.veldevel.ocp.core.metadb.repo.iam.IdentifiersSet;
import com.veldevel.ocp.core.security.AuthorizationFacade;

import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Component;

@Component
public class HostOverviewDaoManager {
    @Autowired
    private HostOverviewRepository hostOverviewRepository;

    @Autowired
    private AuthorizationFacade authorizationFacade;

    public Page<HostOverviewEntity> findByServiceTypeAndServiceName(HostServiceType serviceType, String serviceName,
            Pageable pageable) {
        return hostOverviewRepository.findAll(
                Specification.where(idSpec()).and(serviceTypeAndNameEqual(serviceType, serviceName)), pageable);
    }

    private Specification<HostOverviewEntity> idSpec() {
        // Identifiers are requested for resource "HOST" with action "READ".
        IdentifiersSet set = authorizationFacade.getAuthorizedIdentifiers("HOST", "READ");
        if (set == null) {
            // A null identifier set maps to an exclusion over an empty id set.
            return HostSpecs.overviewIdNotIn(Sets.newHashSet());
        }
        Set<Long> ids;
        // The wildcard "*" replaces the whole id list with an empty set, so an include rule yields
        // overviewIdIn of an empty set and an exclude rule yields overviewIdNotIn of an empty set.
        if (set.getIds().contains("*")) {
            ids = Sets.newHashSet();
        } else {
            // Each id must parse as a long; any non-numeric id other than the wildcard throws
            // NumberFormatException.
            ids = set.getIds().stream().map(Long::parseLong).collect(Collectors.toSet());
        }
        return set.isInclude() ? HostSpecs.overviewIdIn(ids) : HostSpecs.overviewIdNotIn(ids);
    }

    private Specification<HostOverviewEntity> serviceTypeAndNameEqual(
            HostServiceType serviceType, String serviceName) {
        // Both arguments must be present: a null type, or a null or empty name, removes this
        // filter entirely.
        if (!ObjectUtils.isEmpty(serviceType) && !StringUtils.isEmpty(serviceName)) {
            // The id lookup runs as its own query while the specification is being built, before
            // the paged query.
            Set<Long> idSet = hostOverviewRepository.findIdByServiceTypeAndServiceName(serviceType, serviceName);
            return HostSpecs.overviewIdIn(idSet);
        } else {
            // conjunction() is an always-true predicate, leaving only the authorization filter in
            // effect.
            return (r, q, b) -> b.conjunction();
        }
    }
}

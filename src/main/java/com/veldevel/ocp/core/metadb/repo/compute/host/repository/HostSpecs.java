package com.veldevel.ocp.core.metadb.repo.compute.host.repository;

import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostOverviewEntity;

import java.util.Collection;

import org.springframework.data.jpa.domain.Specification;

/**
 * Static Specification builders for filtering host overviews by id.
 */
public final class HostSpecs {
    private HostSpecs() {
    }

    /**
     * An empty collection matches no host.
     */
    public static Specification<HostOverviewEntity> overviewIdIn(Collection<Long> ids) {
        // With ids {} the disjunction (an OR of nothing) is false, so no rows match; with ids {1,
        // 2} it becomes id in (1, 2). An empty IN list is never sent.
        return (r, q, b) -> ids.isEmpty() ? b.disjunction() : r.get("id").in(ids);
    }

    /**
     * An empty collection places no restriction.
     */
    public static Specification<HostOverviewEntity> overviewIdNotIn(Collection<Long> ids) {
        // With ids {} the conjunction (an AND of nothing) is true, so every row matches; with ids
        // {3} it excludes id 3.
        return (r, q, b) -> ids.isEmpty() ? b.conjunction() : b.not(r.get("id").in(ids));
    }
}

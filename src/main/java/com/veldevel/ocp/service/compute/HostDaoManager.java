/*
 * Builds JPQL queries over hosts from a list of conditions and a map of named parameters, and
 * changes host status. Each finder passes its conditions and parameters to find. find joins the
 * conditions with "and" and binds every parameter to the row query, and also to a count query with
 * the same from-clause when the request is paged. Rows are ordered by id, so pages stay stable
 * between requests. Service-type filters use a correlated exists subquery on the host's services.
 * Status changes go through loaded entities, except compareAndUpdateStatus, which issues a guarded
 * bulk update.
 */
package com.veldevel.ocp.service.compute;

import com.veldevel.ocp.compute.host.param.FindHostParams;
import com.veldevel.ocp.compute.host.param.QueryHostParams;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.TypedQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class HostDaoManager {

    /**
     * True when host h has a service whose type is in :types; callers put "not " in front of it to
     * exclude those types instead.
     */
    private static final String HAS_SERVICE_TYPE_IN =
            "exists (select s from HostServiceEntity s where s.host = h and s.type in :types)";

    @PersistenceContext
    private EntityManager entityManager;

    @Autowired
    private HostRepository hostRepository;

    /**
     * Throws NotFoundException naming the entity and the id instead of returning null.
     */
    public HostEntity findHostEntity(long id) {
        return hostRepository.findById(id).orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND,
                HostEntity.class.getSimpleName(), id));
    }

    /**
     * A filter is added only when its list is non-empty, so null or empty ids and statuses mean no
     * restriction; with neither filter, every host is returned unpaged.
     */
    public List<HostEntity> findAll(FindHostParams params) {
        Map<String, Object> args = new HashMap<>();
        List<String> conditions = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(params.getIds())) {
            conditions.add("h.id in :ids");
            args.put("ids", params.getIds());
        }
        if (CollectionUtils.isNotEmpty(params.getStatuses())) {
            conditions.add("h.status in :statuses");
            args.put("statuses", params.getStatuses());
        }
        return find(args, Pageable.unpaged(), conditions.toArray(new String[0])).getContent();
    }

    /**
     * An empty or null list of included service types returns all hosts; otherwise only hosts with
     * at least one service of a listed type.
     */
    public Page<HostEntity> findAll(QueryHostParams params, Pageable pageable) {
        if (CollectionUtils.isEmpty(params.getIncludedServiceTypes())) {
            return find(args(), pageable);
        }
        return find(args("types", params.getIncludedServiceTypes()), pageable, HAS_SERVICE_TYPE_IN);
    }

    /**
     * With no excluded types this falls back to findByStatus; otherwise it returns hosts in the
     * given statuses that have no service of any excluded type.
     */
    public Page<HostEntity> findByStatusAndExcludedServiceType(List<HostStatus> statuses,
            List<HostServiceType> excludedServiceTypes, Pageable pageable) {
        if (CollectionUtils.isEmpty(excludedServiceTypes)) {
            return findByStatus(statuses, pageable);
        }
        return find(args("statuses", statuses, "types", excludedServiceTypes), pageable,
                "h.status in :statuses", "not " + HAS_SERVICE_TYPE_IN);
    }

    /**
     * Type and name must match on the same service row, because both are checked in one subquery.
     */
    public Page<HostEntity> findByServiceTypeAndServiceName(HostServiceType type, String name, Pageable pageable) {
        return find(args("type", type, "name", name), pageable,
                "exists (select s from HostServiceEntity s where s.host = h and s.type = :type and s.name = :name)");
    }

    public Page<HostEntity> findByStatus(List<HostStatus> statuses, Pageable pageable) {
        return find(args("statuses", statuses), pageable, "h.status in :statuses");
    }

    public List<HostEntity> findByVpcIdAndIp(Long vpcId, String ip) {
        return find(args("vpcId", vpcId, "ip", ip), Pageable.unpaged(),
                "h.vpc.id = :vpcId", "h.innerIpAddress = :ip").getContent();
    }

    public List<HostEntity> findByVpcIdAndIpAndSshPort(Long vpcId, String ip, Integer sshPort) {
        return find(args("vpcId", vpcId, "ip", ip, "port", sshPort), Pageable.unpaged(),
                "h.vpc.id = :vpcId", "h.innerIpAddress = :ip", "h.sshPort = :port").getContent();
    }

    /**
     * Matches on VPC name rather than id; when several hosts match, the one with the lowest id is
     * returned, since find orders by id.
     */
    public Optional<HostEntity> findByVpcAndIpAndSshPort(String vpcName, String ip, Integer sshPort) {
        return find(args("vpcName", vpcName, "ip", ip, "port", sshPort), Pageable.unpaged(),
                "h.vpc.name = :vpcName", "h.innerIpAddress = :ip", "h.sshPort = :port").stream().findFirst();
    }

    @Transactional
    public void batchUpdateHostStatus(List<Long> hostIds, HostStatus status) {
        // through the managed entities, so hosts already loaded in this transaction see the change
        hostRepository.findAllById(hostIds).forEach(host -> host.setStatus(status));
    }

    /**
     * Sets newStatus only while the stored status is expectedStatus; returns the rows changed.
     */
    @Transactional
    public int compareAndUpdateStatus(Long hostId, HostStatus newStatus, HostStatus expectedStatus) {
        // Returns 0 when no host has this id or its stored status is not expectedStatus, and
        // otherwise the number of rows the update changed.
        int updated = entityManager.createQuery("update HostEntity h set h.status = :newStatus"
                        + " where h.id = :id and h.status = :expectedStatus")
                .setParameter("newStatus", newStatus)
                .setParameter("id", hostId)
                .setParameter("expectedStatus", expectedStatus)
                .executeUpdate();
        // the bulk update bypasses the loaded entities: a host loaded in this transaction is reread
        if (updated > 0) {
            // findById can return the instance already held in this persistence context, and
            // refresh overwrites its fields with the stored row.
            hostRepository.findById(hostId).ifPresent(entityManager::refresh);
        }
        return updated;
    }

    @Transactional
    public void updateStatus(long hostId, HostStatus status) {
        // Throws NotFoundException for an unknown id, whereas batchUpdateHostStatus passes ids to
        // findAllById, which leaves out ids that have no row.
        findHostEntity(hostId).setStatus(status);
    }

    // name, value, name, value, ...; values may be null
    private static Map<String, Object> args(Object... namesAndValues) {
        // Reads pairs two at a time and expects an even count with String names at even positions:
        // args("vpcId", 7L, "ip", null) maps vpcId to 7 and ip to null.
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            args.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return args;
    }

    private Page<HostEntity> find(Map<String, Object> args, Pageable pageable, String... conditions) {
        // With conditions a and b this gives "from HostEntity h where a and b"; with none there is
        // no where clause. Both queries share this string, so the count covers the same rows.
        String from = "from HostEntity h" + (conditions.length == 0 ? "" : " where " + String.join(" and ", conditions));
        TypedQuery<HostEntity> query = entityManager.createQuery("select h " + from + " order by h.id",
                HostEntity.class);
        args.forEach(query::setParameter);
        // Unpaged requests skip the count query, and the page total is the size of the list.
        if (pageable.isUnpaged()) {
            return new PageImpl<>(query.getResultList());
        }
        // Example: page 2 of size 20 gives offset 40 and at most 20 rows; the long offset is cast
        // to int for JPA.
        query.setFirstResult((int) pageable.getOffset()).setMaxResults(pageable.getPageSize());
        TypedQuery<Long> count = entityManager.createQuery("select count(h) " + from, Long.class);
        args.forEach(count::setParameter);
        // The count lets the page report the total number of matches and pages beyond the current
        // slice.
        return new PageImpl<>(query.getResultList(), pageable, count.getSingleResult());
    }

}

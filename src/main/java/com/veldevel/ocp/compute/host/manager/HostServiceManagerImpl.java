/*
 * Tracks which services are reserved on compute hosts kept in the metadata database. Reserving
 * adds a HostServiceEntity row under a per-host distributed lock and marks the host ONLINE;
 * removeServiceFromHost deletes matching rows and sets the host back to AVAILABLE once none
 * remain. Public reserve, unreserve and version-update methods load the host through nullSafeGet,
 * delegate to reserveHostInternal or removeServiceFromHost, and turn entities into Host models
 * through ModelConverter. Writes use saveAndFlush followed by EntityManager.refresh, so returned
 * entities carry the status and services as the database holds them. The query methods report the
 * service types or names present on a host.
 */
package com.veldevel.ocp.compute.host.manager;

import static com.veldevel.ocp.core.i18n.ErrorCodes.COMMON_NOT_FOUND;
import static com.veldevel.ocp.core.i18n.ErrorCodes.COMPUTE_HOST_MULTIPLE_SERVICE_NOT_SUPPORTED_ON_CONTAINER;
import static com.veldevel.ocp.core.i18n.ErrorCodes.COMPUTE_HOST_SAME_SERVICE_NOT_SUPPORTED;
import static com.veldevel.ocp.core.i18n.ErrorCodes.COMPUTE_HOST_STATUS_IN_USE;
import static com.veldevel.ocp.core.util.ExceptionUtils.illegalArgs;
import static com.veldevel.ocp.core.util.ExceptionUtils.throwException;

import com.google.common.annotations.VisibleForTesting;
import com.veldevel.ocp.compute.host.HostServiceManager;
import com.veldevel.ocp.compute.host.util.ModelConverter;
import com.veldevel.ocp.core.constant.compute.HostKind;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.distributed.lock.LockException;
import com.veldevel.ocp.core.distributed.lock.LockKeys;
import com.veldevel.ocp.core.distributed.lock.LockManager;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostServiceEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostServiceRepository;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.storage.softwarepackage.SoftwarePackageService;
import com.veldevel.ocp.storage.softwarepackage.model.SoftwarePackageMeta;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class HostServiceManagerImpl implements HostServiceManager {

    /**
     * Used to refresh entities after saveAndFlush so the returned host reloads its services
     * collection and status from the database.
     */
    @PersistenceContext
    private EntityManager entityManager;
    @Autowired
    private ModelConverter modelConverter;
    @Autowired
    private HostServiceRepository hostServiceRepository;
    @Autowired
    private HostRepository hostRepository;
    @Autowired
    private SoftwarePackageService softwarePackageService;
    /**
     * Supplies the row-level lock, keyed on the compute_host id, that serializes reservations of
     * the same host.
     */
    @Autowired
    private LockManager lockManager;

    /**
     * service version is get from software package
     */
    @Transactional(rollbackFor = Throwable.class)
    public Host reserveHost(long id, HostServiceType serviceType, String serviceName, Long softwareId)
            throws com.veldevel.ocp.core.exception.IllegalArgumentException {
        // The version stored on the service row is the one the package metadata declares, and it
        // is stored together with the package id.
        SoftwarePackageMeta meta = softwarePackageService.getPackageById(softwareId);
        return reserveHost(id, serviceType, serviceName, meta.getVersion(), softwareId);
    }

    @Transactional(rollbackFor = Throwable.class)
    public Host reserveHost(long id, HostServiceType serviceType, String serviceName, String serviceVersion, Long softwareId)
            throws com.veldevel.ocp.core.exception.IllegalArgumentException {
        HostEntity updated = reserveHostInternal(id, serviceType, serviceName, serviceVersion, softwareId);
        return mapToModel(updated);
    }

    @Transactional(rollbackFor = Throwable.class)
    public List<Host> reserveHosts(List<Long> hostIds, HostServiceType serviceType, String serviceName, String serviceVersion, Long softwareId)
            throws com.veldevel.ocp.core.exception.IllegalArgumentException {
        // Throws on a null or empty list.
        Validate.notEmpty(hostIds, "hostIds cannot be null");
        // Sorts the caller's list in place, so the list must be mutable. Hosts are then reserved
        // in ascending id order whatever the input order.
        hostIds.sort(Comparator.naturalOrder());
        List<Host> hosts = new ArrayList<>();
        // An exception for any host propagates, and under this method's transaction it rolls back
        // the hosts already reserved in the batch.
        hostIds.forEach(id -> hosts.add(mapToModel(reserveHostInternal(id, serviceType, serviceName, serviceVersion, softwareId))));
        return hosts;
    }

    @Transactional(rollbackFor = Throwable.class)
    public Host unReserveHost(long id, HostServiceType serviceType) {
        // The name is passed on as null, which getFilterPredicate treats as a wildcard, so every
        // service of this type is removed.
        Validate.notNull(serviceType);
        HostEntity host = nullSafeGet(id);
        // removeServiceFromHost streams the collection without a null check, so hosts without
        // services are returned unchanged here instead.
        if (ObjectUtils.isNotEmpty(host.getServices())) {
            return mapToModel(removeServiceFromHost(host, serviceType, null));
        }
        return mapToModel(host);
    }

    @Transactional(rollbackFor = Throwable.class)
    public Host unReserveHost(long id, HostServiceType serviceType, String serviceName) {
        Validate.notNull(serviceType);
        Validate.notNull(serviceName);
        HostEntity host = nullSafeGet(id);
        if (ObjectUtils.isNotEmpty(host.getServices())) {
            return mapToModel(removeServiceFromHost(host, serviceType, serviceName));
        }
        return mapToModel(host);
    }

    @Transactional(rollbackFor = Throwable.class)
    public void updateServiceVersion(long id, HostServiceType serviceType, String serviceName, Long softwareId) {
        SoftwarePackageMeta meta = softwarePackageService.getPackageById(softwareId);
        updateServiceVersion(id, serviceType, serviceName, meta.getVersion(), softwareId);
    }

    @Transactional(rollbackFor = Throwable.class)
    public void updateServiceVersion(long id, HostServiceType serviceType, String serviceName, String newVersion,
            Long softwareId) {
        // The host is looked up before the arguments are validated, so a missing host is reported
        // as NotFoundException first.
        HostEntity host = nullSafeGet(id);
        Validate.notNull(serviceType);
        Validate.notNull(serviceName);
        Validate.notNull(newVersion);
        // A host with no services is a silent no-op, as is a host where nothing matches the
        // filter.
        if (ObjectUtils.isEmpty(host.getServices())) {
            return;
        }
        // Every matching service is updated, including several of the same type when serviceName
        // matches more than one of them case-insensitively.
        host.getServices().stream()
                .filter(e -> getFilterPredicate(e, serviceType, serviceName))
                .forEach(service -> {
                    String previousVersion = service.getVersion();
                    service.setVersion(newVersion);
                    service.setSoftwarePackageId(softwareId);
                    hostServiceRepository.saveAndFlush(service);
                    log.info("Updated version: service [{}:{}],  from version {} to {}",
                            service.getType(), service.getName(), previousVersion, newVersion);
                });
    }

    @Override
    public List<HostServiceType> listServiceType(long hostId) {
        // distinct keeps one entry per type even when several services share a type, such as
        // ARBITRATION.
        HostEntity hostEntity = nullSafeGet(hostId);
        return hostEntity.getServices().stream().map(HostServiceEntity::getType).distinct()
                .collect(Collectors.toList());
    }

    @Override
    public boolean isServiceOnHost(HostServiceType serviceType, long hostId) {
        HostEntity hostEntity = nullSafeGet(hostId);
        Collection<HostServiceEntity> services = hostEntity.getServices();
        boolean result = false;
        if (null != services) {
            // A null services collection yields false.
            result = services.stream().anyMatch(e -> e.getType().equals(serviceType));
        }
        return result;
    }

    @Override
    public boolean isAnyServiceOnHost(long hostId) {
        HostEntity hostEntity = nullSafeGet(hostId);
        Collection<HostServiceEntity> services = hostEntity.getServices();
        return CollectionUtils.isNotEmpty(services);
    }

    @Override
    public Optional<String> getHostServiceNameFromHostId(Long hostId) {
        HostEntity hostEntity = nullSafeGet(hostId);
        Collection<HostServiceEntity> services = hostEntity.getServices();
        if (null != services) {
            Optional<HostServiceEntity> any =
                    services.stream().filter(e -> e.getType().equals(HostServiceType.OB_CLUSTER)).findAny();
            return any.map(HostServiceEntity::getName);
        }
        return Optional.empty();
    }

    @Transactional(rollbackFor = Throwable.class)
    public HostEntity reserveHostInternal(Long id, HostServiceType serviceType,
            String serviceName, String serviceVersion, Long softwareId)
            throws com.veldevel.ocp.core.exception.IllegalArgumentException, LockException {

        // Both throw NullPointerException before the lock is taken.
        Objects.requireNonNull(serviceType);
        Objects.requireNonNull(serviceName);

        // The key is unique per host id, so reservations of different hosts do not block each
        // other.
        String lockKey = LockKeys.rowKey("compute_host", String.valueOf(id));
        return lockManager.executeWhileLocked(lockKey, () -> {
            // Reloading inside the lock lets the reservability check see changes committed by
            // whoever held the lock before.
            HostEntity host = nullSafeGet(id);
            checkHostIsReservable(host, serviceType);

            // Captured before the status is overwritten below, only for the log line.
            String originalStatus = host.getStatus().name();

            HostServiceEntity serviceEntity = new HostServiceEntity();

            serviceEntity.setType(serviceType);
            serviceEntity.setName(serviceName);
            serviceEntity.setVersion(serviceVersion);
            serviceEntity.setSoftwarePackageId(softwareId);
            serviceEntity.setHost(host);
            // The service row is flushed first so that the refresh below sees it in the host's
            // services collection.
            hostServiceRepository.saveAndFlush(serviceEntity);
            // Set unconditionally. The check only lets ONLINE or AVAILABLE hosts through, so an
            // AVAILABLE host becomes ONLINE and an ONLINE host stays ONLINE.
            host.setStatus(HostStatus.ONLINE);
            HostEntity updated = hostRepository.saveAndFlush(host);
            entityManager.refresh(updated);
            log.info("Reserved host: service [{}:{}:{}], host [{}:{}], status changed from [{}] to [{}]", serviceType,
                    serviceName, serviceVersion, updated.getId(), updated.getInnerIpAddress(), originalStatus,
                    updated.getStatus());
            return updated;
        });
    }

    /**
     * Reloads the host by id and refreshes it, ignoring the in-memory state of the passed entity.
     * It then checks the status against ONLINE and AVAILABLE. A DEDICATED_CONTAINER host may hold
     * only one service. Any other host may not hold two services of the same type, except
     * ARBITRATION. Example: an ONLINE non-container host with an OB_CLUSTER service rejects
     * another OB_CLUSTER but accepts ARBITRATION, while a container host rejects both.
     */
    @VisibleForTesting
    void checkHostIsReservable(HostEntity host, HostServiceType serviceType) {

        HostEntity up2dateHost = nullSafeGet(host.getId());
        entityManager.refresh(up2dateHost);
        checkHostStatusInList(up2dateHost, Arrays.asList(HostStatus.ONLINE, HostStatus.AVAILABLE));

        Collection<HostServiceEntity> services = up2dateHost.getServices();
        if (HostKind.DEDICATED_CONTAINER.equals(up2dateHost.getKind()) && ObjectUtils.isNotEmpty(services)) {
            throwException(UnexpectedException.class,
                    COMPUTE_HOST_MULTIPLE_SERVICE_NOT_SUPPORTED_ON_CONTAINER,
                    up2dateHost.getInnerIpAddress(),
                    serviceType.name());
        }
        if (!serviceType.equals(HostServiceType.ARBITRATION) && ObjectUtils.isNotEmpty(services) &&
                services.stream().anyMatch(e -> e.getType().equals(serviceType))) {
            throwException(UnexpectedException.class,
                    COMPUTE_HOST_SAME_SERVICE_NOT_SUPPORTED, up2dateHost.getInnerIpAddress(), serviceType.name());
        }
    }

    /**
     * Deletes every service row by id and clears the collection. Unlike removeServiceFromHost, it
     * leaves the host status unchanged. A host with a null or empty collection is returned as is,
     * without a save.
     */
    @Transactional(rollbackFor = Throwable.class)
    public HostEntity removeAllServicesFromHost(HostEntity host) {
        Collection<HostServiceEntity> runningServices = host.getServices();
        if (ObjectUtils.isNotEmpty(runningServices)) {
            log.info("Remove all host services begin: host [{}:{}], services [{}]",
                    host.getId(), host.getInnerIpAddress(), runningServices.size());
            runningServices.forEach(e -> hostServiceRepository.deleteById(e.getId()));
            host.setServices(null);
            HostEntity updated = hostRepository.saveAndFlush(host);
            entityManager.refresh(updated);
            log.info("Remove all host services done: host [{}:{}], current status [{}]",
                    host.getId(), host.getInnerIpAddress(), updated.getStatus());
            return updated;
        }
        return host;
    }

    /**
     * A null or empty serviceName removes every service of the type. The host's services
     * collection must be non-null, because streaming a null collection throws
     * NullPointerException.
     */
    @Transactional(rollbackFor = Throwable.class)
    public HostEntity removeServiceFromHost(HostEntity host, HostServiceType serviceType, String serviceName) {

        Collection<HostServiceEntity> runningServices = host.getServices();
        List<HostServiceEntity> servicesToRemove = runningServices.stream().filter(
                e -> getFilterPredicate(e, serviceType, serviceName)).collect(Collectors.toList());

        if (ObjectUtils.isNotEmpty(servicesToRemove)) {
            // Rows are deleted by id here. The in-memory collection is pruned afterwards so the
            // saved host no longer references the deleted rows.
            servicesToRemove.forEach(e -> hostServiceRepository.deleteById(e.getId()));
            log.info("Removing service begin: service [{}:{}], host [{}:{}]",
                    serviceType, serviceName, host.getId(), host.getInnerIpAddress());

            runningServices.removeAll(servicesToRemove);
            host.setServices(runningServices);
            // Example: a host with OB_CLUSTER and ARBITRATION keeps its status when ARBITRATION is
            // removed, then becomes AVAILABLE when OB_CLUSTER is also removed.
            if (ObjectUtils.isEmpty(runningServices)) {
                log.info("Removing service: no services left on host [{}:{}], status changed from [{}] to [AVAILABLE]",
                        host.getId(), host.getInnerIpAddress(), host.getStatus());
                host.setStatus(HostStatus.AVAILABLE);
            }
            HostEntity updated = hostRepository.saveAndFlush(host);
            entityManager.refresh(updated);
            log.info("Removing service done: service [{}:{}], host [{}:{}], current status [{}]",
                    serviceType, serviceName, host.getId(), host.getInnerIpAddress(), updated.getStatus());
            return updated;
        }
        // Nothing matched, so the host is returned without a save or refresh.
        return host;
    }

    @Transactional(rollbackFor = Throwable.class)
    public List<HostEntity> removeServiceFromHosts(List<Long> hostIds, HostServiceType serviceType, String serviceName) {
        // All hosts are loaded first, so an unknown id throws NotFoundException before any service
        // is removed.
        List<HostEntity> hostEntities =
                hostIds.stream().map(this::nullSafeGet).collect(Collectors.toList());

        List<HostEntity> newHostEntities = new ArrayList<>();
        for (HostEntity hostEntity : hostEntities) {
            newHostEntities.add(removeServiceFromHost(hostEntity, serviceType, serviceName));
        }
        return newHostEntities;
    }

    /**
     * Renames every row the repository returns for the type and the old name. Unlike the other
     * writers, this one rolls back on Exception rather than Throwable and does not flush.
     */
    @Transactional(rollbackFor = Exception.class)
    public void updateServiceName(HostServiceType serviceType, String oldServiceName, String newServiceName) {
        log.info("begin to update service name, old service name:{}. new service name:{}", oldServiceName,
                newServiceName);
        List<HostServiceEntity> services = hostServiceRepository.findAllByTypeAndName(serviceType, oldServiceName);
        services.forEach(entity -> entity.setName(newServiceName));
        hostServiceRepository.saveAll(services);
        log.info("update service name success, old service name:{}. new service name:{}", oldServiceName,
                newServiceName);
    }

    @Override
    public HostEntity nullSafeGet(long id) throws NotFoundException {
        // The NotFoundException message carries the entity class name and the requested id.
        return hostRepository.findById(id).orElseThrow(
                () -> ExceptionUtils.newException(NotFoundException.class, COMMON_NOT_FOUND,
                        HostEntity.class.getSimpleName(), id));
    }

    /**
     * The type must match. A null or empty name matches any name, otherwise names compare ignoring
     * case, so "obcluster1" matches "OBCLUSTER1".
     */
    private boolean getFilterPredicate(HostServiceEntity service, HostServiceType serviceType, String serviceName) {
        Validate.notNull(serviceType);
        return serviceType.equals(service.getType())
                && (StringUtils.isEmpty(serviceName) || serviceName.equalsIgnoreCase(service.getName()));
    }

    private void checkHostStatusInList(HostEntity host, List<HostStatus> allowedStatuses) {
        // Reports the host's IP and the allowed statuses under COMPUTE_HOST_STATUS_IN_USE.
        illegalArgs(allowedStatuses.contains(host.getStatus()), COMPUTE_HOST_STATUS_IN_USE,
                host.getInnerIpAddress(), allowedStatuses);
    }

    private Host mapToModel(HostEntity entity) {
        return modelConverter.mapToModel(entity);
    }

}

/*
 * Writes an agent's records for a host and picks the agent package to install.
 * saveHostAgentRecords updates the host's agent row, or creates one if it is missing. It then
 * deletes the host's process rows and saves the three agent processes again, creating their shared
 * process metadata by alias on first use. findMatchingOcpAgentRpm queries package metadata by name
 * and architecture and keeps the highest version, using a zero-padded sort key. Default ports and
 * legacy home paths come from configuration and are exposed through getters.
 */
package com.veldevel.ocp.service.compute;

import com.veldevel.ocp.core.constant.compute.HostAgentStatus;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentEntity;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostProcessEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostProcessMetaEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostProcessMetaRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostProcessRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;
import com.veldevel.ocp.storage.softwarepackage.model.SoftwarePackageMeta;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The agent package and the records of an agent installed on a host.
 */
@Service
public class AgentInstallationTaskService {

    /**
     * Package name that every agent package query filters on; it also appears in the not-found
     * message.
     */
    public static final String OCP_AGENT_PACKAGE_NAME = "ocp-agent";
    /**
     * Architecture value added to the package query unless an exact architecture is required.
     */
    public static final String NOARCH = "noarch";

    /**
     * Port used when saveHostAgentRecords receives a null mgrPort; it is 62888 unless
     * ocp.agent.mgr-port is set.
     */
    @Getter
    @Value("${ocp.agent.mgr-port:62888}")
    private int defaultMgrPort;
    /**
     * Port used when saveHostAgentRecords receives a null monPort; it is 62889 unless
     * ocp.agent.mon-port is set.
     */
    @Getter
    @Value("${ocp.agent.mon-port:62889}")
    private int defaultMonPort;
    /**
     * Read only through its getter; it falls back to the given path when the property is unset.
     */
    @Getter
    @Value("${ocp.agent.legacy-home-path:/home/admin/ocp_agent}")
    private String legacyOcpAgentHomePath;
    @Getter
    @Value("${ocp.obagent.legacy-home-path:/home/admin/obagent}")
    private String legacyObAgentHomePath;

    /**
     * Used only for the package metadata query.
     */
    @PersistenceContext
    private EntityManager entityManager;
    @Autowired
    private HostRepository hostRepository;
    @Autowired
    private HostAgentRepository hostAgentRepository;
    @Autowired
    private HostProcessRepository hostProcessRepository;
    @Autowired
    private HostProcessMetaRepository hostProcessMetaRepository;

    /**
     * Replaces the agent record and the agent processes (agentd, mgragent, monagent) of the host.
     * Null ports are the default ports.
     */
    @Transactional
    public void saveHostAgentRecords(Long hostId, String agentVersion, boolean installing, String homePath,
            Integer mgrPort, Integer monPort, Long softwarePackageId) {
        // getReferenceById returns a proxy without loading the row. Under the JPA contract, a
        // missing host is reported with EntityNotFoundException when the proxy is first accessed.
        HostEntity host = hostRepository.getReferenceById(hostId);
        // Reuses the host's existing agent row, so its id is kept; a new entity is made only when
        // the host has none.
        HostAgentEntity agent = hostAgentRepository.findByHostId(hostId).orElseGet(HostAgentEntity::new);
        agent.setHost(host);
        agent.setVersion(agentVersion);
        agent.setStatus(installing ? HostAgentStatus.INSTALLING : HostAgentStatus.AVAILABLE);
        agent.setHomePath(homePath);
        // For example, a null mgrPort with the default 62888 stores 62888. The stored value, not
        // the argument, is what the mgragent process row gets below.
        agent.setMgrPort(mgrPort == null ? defaultMgrPort : mgrPort);
        agent.setMonPort(monPort == null ? defaultMonPort : monPort);
        agent.setSoftwarePackageId(softwarePackageId);
        hostAgentRepository.save(agent);
        host.setAgent(agent); // keeps a host loaded in this transaction in step (its model shows the agent)

        // Clearing the host's process rows before saving means a repeated call replaces the three
        // process rows instead of adding new ones.
        hostProcessRepository.deleteByHostId(hostId);
        // agentd has no port, so its ports column stays null.
        saveProcess(host, "agentd", null, homePath);
        saveProcess(host, "mgragent", agent.getMgrPort(), homePath);
        saveProcess(host, "monagent", agent.getMonPort(), homePath);
    }

    /**
     * Saves one process row for the host and links it to the metadata entry whose alias is "ocp_"
     * plus the name. The start command is <home>/bin/<alias>, so homePath /opt/agent and name
     * mgragent give /opt/agent/bin/ocp_mgragent.
     */
    private void saveProcess(HostEntity host, String name, Integer port, String homePath) {
        String alias = "ocp_" + name;
        // The metadata row is looked up by alias, created on first use and reused by every later
        // call, for any host.
        HostProcessMetaEntity meta = hostProcessMetaRepository.findByAlias(alias).orElseGet(() -> {
            HostProcessMetaEntity created = new HostProcessMetaEntity();
            created.setAlias(alias);
            created.setName(name);
            return hostProcessMetaRepository.save(created);
        });
        HostProcessEntity process = new HostProcessEntity();
        process.setHost(host);
        process.setMeta(meta);
        // The port is stored as text, so 62889 becomes "62889".
        process.setPorts(port == null ? null : port.toString());
        // A null homePath makes Paths.get throw NullPointerException after the agent row was
        // saved. Because that is a runtime exception, Spring rolls back the whole transaction.
        process.setStartCommand(Paths.get(homePath, "bin", alias).toString());
        hostProcessRepository.save(process);
    }

    /**
     * The newest agent package (highest version, then build number) for the architecture; unless
     * exactArchitecture, a "noarch" package matches too.
     */
    public SoftwarePackageMeta findMatchingOcpAgentRpm(String architecture, boolean exactArchitecture) {
        // JPQL query over agent packages whose architecture is in the list. With exactArchitecture
        // false and "x86_64", the list is [x86_64, noarch].
        List<SoftwarePackageMeta> packages = entityManager.createQuery("select p from SoftwarePackageMeta p"
                        + " where p.name = :name and p.architecture in :architectures", SoftwarePackageMeta.class)
                .setParameter("name", OCP_AGENT_PACKAGE_NAME)
                .setParameter("architectures", exactArchitecture ? Arrays.asList(architecture)
                        : Arrays.asList(architecture, NOARCH))
                .getResultList();
        // max picks the package with the greatest version key. An empty result throws
        // NotFoundException, naming the package together with the requested architecture.
        return packages.stream().max(Comparator.comparing(AgentInstallationTaskService::versionKey))
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND,
                        SoftwarePackageMeta.class.getSimpleName(), OCP_AGENT_PACKAGE_NAME + " " + architecture));
    }

    // numeric parts zero-padded, so that "1.10" sorts after "1.9"
    private static String versionKey(SoftwarePackageMeta p) {
        // Appends the build number as a last part and left-pads every dot-separated part to 20
        // characters with zeros, so plain string comparison gives the right order. For example,
        // version 4.2.9 with build 7 sorts below 4.2.10 with build 1. A null build number becomes
        // the part "null", parts longer than 20 characters are not cut, and non-numeric parts
        // compare as text.
        return Arrays.stream((p.getVersion() + "." + p.getBuildNumber()).split("\\."))
                .map(part -> StringUtils.leftPad(part, 20, '0'))
                .collect(Collectors.joining("."));
    }

}

/*
 * Registers the local machine as a physical-machine host and exercises it end to end. It starts
 * the full Spring application, then creates a region, an IDC in that region, a host type and a
 * password SSH credential, because the batch request refers to each of them by id. Host creation
 * and deletion both finish asynchronously, so waitFor polls the host's status until it is
 * AVAILABLE and, after deletion, until the host no longer exists. In between, several host
 * operations are called by host id and their results are printed.
 */
package com.veldevel.ocp.example;

import com.veldevel.ocp.OcpApplication;
import com.veldevel.ocp.compute.host.IdcService;
import com.veldevel.ocp.compute.host.RegionService;
import com.veldevel.ocp.compute.host.param.BatchCreateHostRequest;
import com.veldevel.ocp.compute.host.param.CreateHostTypeRequest;
import com.veldevel.ocp.compute.host.param.CreateIdcRequest;
import com.veldevel.ocp.compute.host.param.CreateRegionRequest;
import com.veldevel.ocp.compute.host.service.HostOperationServiceImpl;
import com.veldevel.ocp.compute.host.service.HostServiceImpl;
import com.veldevel.ocp.compute.host.util.HostRequestMapper;
import com.veldevel.ocp.core.constant.compute.HostKind;
import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.constant.credential.SshType;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostTypeRepository;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.core.model.host.Idc;
import com.veldevel.ocp.core.model.host.Region;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.credential.param.CreateCredentialParam;
import com.veldevel.ocp.service.credential.param.SshCredentialProperty;
import com.veldevel.ocp.support.TestSshServer;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Adds this machine as a host through the SSH host stand-in, waits for the task that installs the stand-in agent,
 * runs a few host operations through that agent, prints them, then deletes the host again.
 */
public class AddHostExample {

    public static void main(String[] args) throws InterruptedException {
        try (ConfigurableApplicationContext context = SpringApplication.run(OcpApplication.class, args)) {
            String ip = "127.0.0.1";
            // The same address is used for the SSH port lookup and for the host's inner IP, so the
            // created host can later be found by this address and port.
            int sshPort = TestSshServer.port(ip);

            CreateRegionRequest regionRequest = new CreateRegionRequest();
            regionRequest.setName("example-region");
            // The region must exist before the IDC, since the IDC request carries the region id,
            // and the IDC id is then set on the host request.
            Region region = context.getBean(RegionService.class).createRegion(regionRequest);
            CreateIdcRequest idcRequest = new CreateIdcRequest();
            idcRequest.setName("example-idc");
            idcRequest.setRegionId(region.getId());
            Idc idc = context.getBean(IdcService.class).createIdc(idcRequest);
            CreateHostTypeRequest typeRequest = new CreateHostTypeRequest();
            typeRequest.setName("example-type");
            // The host type is saved straight through the repository: the request is mapped to an
            // entity, and the generated id is read back from the saved result.
            Long typeId = context.getBean(HostTypeRepository.class)
                    .save(HostRequestMapper.INSTANCE.toHostTypeEntity(typeRequest)).getId();
            CreateCredentialParam credential = new CreateCredentialParam();
            credential.setName("example-ssh");
            credential.setTargetType(AccessTargetType.HOST);
            // The credential uses password SSH login with TestSshServer's user and password, and
            // its target type is HOST.
            credential.setSshCredentialProperty(
                    new SshCredentialProperty(TestSshServer.USER, SshType.PASSWORD, TestSshServer.PASSWORD));
            Long credentialId = context.getBean(CredentialService.class).createOrReplaceCredential(credential).getId();

            // The list holds a single entry for this one address. The port, kind, IDC, type, VPC,
            // credential and agent-port settings below belong to the batch as a whole.
            BatchCreateHostRequest request = new BatchCreateHostRequest();
            BatchCreateHostRequest.HostBasicData data = new BatchCreateHostRequest.HostBasicData();
            data.setInnerIpAddress(ip);
            request.setHostBasicDataList(Collections.singletonList(data));
            request.setSshPort(sshPort);
            request.setKind(HostKind.PHYSICAL_MACHINE);
            request.setIdcId(idc.getId());
            request.setTypeId(typeId);
            request.setVpcId(1L);
            request.setCredentialId(credentialId);
            request.setMgragentPort(62888);
            request.setMonagentPort(62889);
            HostServiceImpl hostService = context.getBean(HostServiceImpl.class);
            hostService.batchCreateHost(request);
            // The id is not taken from batchCreateHost. It is looked up by inner IP and SSH port,
            // the same pair that was sent in the request.
            long hostId = hostService.findByInnerIpAddressAndSshPort(ip, sshPort).getId();
            waitFor(() -> hostService.findHost(hostId).getStatus() == HostStatus.AVAILABLE, "the agent install");

            Host host = hostService.findHost(hostId);
            HostOperationServiceImpl operations = context.getBean(HostOperationServiceImpl.class);
            System.out.printf("host %s (%s), status %s, agent %s%n", host.getInnerIpAddress(), host.getName(),
                    host.getStatus(), host.getHostAgentVersion());
            System.out.println("python3 exists: " + operations.commandExists(hostId, "python3"));
            // userExists returns an object rather than a boolean, so the flag is read with
            // getExists.
            System.out.println("user root: " + operations.userExists(hostId, "root").getExists());
            System.out.println("disk usage of /: " + operations.getDiskUsage(hostId, "/").getUsedPercent() + "%");
            System.out.println("real path of /tmp: " + operations.getRealPath(hostId, "/tmp"));
            System.out.println("remote host info: " + hostService.findRemoteHostInfo(hostId));

            // Deletion completes later as well, so the host's existence is polled below before the
            // deletion is reported.
            hostService.deleteHost(hostId, false, false);
            waitFor(() -> !hostService.hostExists(hostId), "the host delete");
            System.out.println("host deleted, agent uninstalled");
        }
        // System.exit ends the JVM even if threads started during the run are still alive after
        // the context has closed.
        System.exit(0);
    }

    /**
     * Checks the condition before each one-second sleep, at most 120 times, then checks it once
     * more. That is up to 121 evaluations and about 120 seconds of sleeping. The final check
     * re-evaluates the condition instead of reusing the loop's last result. An interrupt during a
     * sleep propagates as InterruptedException.
     */
    private static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        for (int i = 0; i < 120 && !condition.getAsBoolean(); i++) {
            Thread.sleep(1000);
        }
        if (!condition.getAsBoolean()) {
            throw new IllegalStateException("timed out waiting for " + what);
        }
    }

}

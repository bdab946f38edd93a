package com.veldevel.ocp.compute.host.manager;

import static com.veldevel.ocp.core.task.engine.constants.SubtaskState.CANCELED;
import static com.veldevel.ocp.core.task.engine.constants.SubtaskState.ROLLED_BACK;
import static com.veldevel.ocp.core.task.engine.constants.SubtaskState.RUNNING;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;
import com.veldevel.ocp.core.metadb.repo.task.SubtaskInstanceEntity;
import com.veldevel.ocp.core.metadb.repo.task.SubtaskInstanceRepository;
import com.veldevel.ocp.core.metadb.repo.task.TaskInstanceRepository;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.support.HostFixtures;
import com.veldevel.ocp.support.TestSshServer;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class HostTaskManagerTest {

    @Autowired
    private HostTaskManager hostTaskManager;
    @Autowired
    private HostFixtures fixtures;
    @Autowired
    private HostRepository hostRepository;
    @Autowired
    private TaskInstanceRepository taskRepository;
    @Autowired
    private SubtaskInstanceRepository subtaskRepository;

    @Test
    void cancelInstallRollsBackTheRunningInstall() throws Exception {
        HostEntity host = fixtures.host(HostStatus.NEW);
        int mgrPort = HostFixtures.freePort();
        try {
            TaskInstance task = hostTaskManager.createHostTask(CreateHostTaskParam.builder().hostId(host.getId())
                    .ip(host.getInnerIpAddress()).port(host.getSshPort()).mgragentPort(mgrPort)
                    .monagentPort(HostFixtures.freePort())
                    .credentialId(fixtures.sshCredential("c-" + host.getId(), TestSshServer.PASSWORD).getId())
                    .build());
            assertEquals("Install ocp-agent", task.getName());
            for (int i = 0; i < 400 && states(task.getId()).get(5) != RUNNING; i++) {
                Thread.sleep(50);
            }
            assertEquals("InstallOcpAgentTask", subtaskRepository.findAllByTaskIdOrderBySeq(task.getId()).get(5)
                    .getName());
            assertEquals(RUNNING, states(task.getId()).get(5));

            hostTaskManager.cancelInstallOcpAgentTask(host.getId());
            assertEquals(List.of(ROLLED_BACK, ROLLED_BACK, ROLLED_BACK, ROLLED_BACK, ROLLED_BACK, CANCELED, CANCELED,
                    CANCELED, CANCELED), states(task.getId()));
            assertEquals(ROLLED_BACK, taskRepository.findById(task.getId()).orElseThrow().getStatus());
            assertEquals(HostStatus.NEW, hostRepository.findById(host.getId()).orElseThrow().getStatus());
        } finally {
            ProcessHandle.allProcesses().filter(p -> p.info().commandLine().orElse("")
                    .contains("--mgr-port " + mgrPort + " ")).forEach(ProcessHandle::destroy);
        }
    }

    private List<Object> states(long taskId) {
        return subtaskRepository.findAllByTaskIdOrderBySeq(taskId).stream().map(SubtaskInstanceEntity::getState)
                .collect(Collectors.toList());
    }
}

/*
 * Outcome of a host connectivity probe: the host id with separate agent and SSH results, created
 * through the static factory of. Each nested result is made by successful(), which leaves
 * diagnosis null, or by failed(diagnosis), which sets successful to false. So diagnosis is only
 * meaningful when successful is false.
 */
package com.veldevel.ocp.compute.host.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor(staticName = "of")
public class HostConnectResult {

    private Long hostId;
    private AgentConnectResult agentConnectResult;
    private SshConnectResult sshConnectResult;

    @Getter
    @AllArgsConstructor
    public static class AgentConnectResult {

        private boolean successful;
        private HostAgentConnectDiagnosis diagnosis;

        public static AgentConnectResult successful() {
            return new AgentConnectResult(true, null);
        }

        public static AgentConnectResult failed(HostAgentConnectDiagnosis diagnosis) {
            return new AgentConnectResult(false, diagnosis);
        }
    }

    @Getter
    @AllArgsConstructor
    public static class SshConnectResult {

        private boolean successful;
        private HostSshConnectDiagnosis diagnosis;

        public static SshConnectResult successful() {
            return new SshConnectResult(true, null);
        }

        public static SshConnectResult failed(HostSshConnectDiagnosis diagnosis) {
            return new SshConnectResult(false, diagnosis);
        }
    }

}

/*
 * Unit test of AgentShellExecuteHints.translateOrIgnore, which either returns quietly or throws an
 * OcpException saying the agent's shell is incompatible. failed wraps a message in the
 * HttpRequestFailedException that a failed agent call carries.
 */
package com.veldevel.ocp.compute.host.manager;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.executor.exception.HttpRequestFailedException;
import com.veldevel.ocp.executor.internal.connector.ConnectProperties;
import com.veldevel.ocp.executor.model.response.AgentError;
import com.veldevel.ocp.executor.model.response.AgentResponse;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;

class AgentShellExecuteHintsTest {

    private static final String IP = "127.0.0.2";

    @Test
    void onlyAFailedRunOfANonBourneShellIsExplained() {
        // These two messages name a non-Bourne program but lack the "run failed ... exit status"
        // wording of the third, and both pass through.
        AgentShellExecuteHints.translateOrIgnore(IP, failed("program=/bin/zsh, exitCode=127"));
        AgentShellExecuteHints.translateOrIgnore(IP, failed("program=/usr/bin/fish, no such file"));
        String message = "run failed: program=/usr/bin/fish,\nexit status 127";
        OcpException e = assertThrows(OcpException.class,
                () -> AgentShellExecuteHints.translateOrIgnore(IP, failed(message)));
        assertEquals(ErrorCodes.AGENT_SHELL_EXECUTE_INCOMPATIBLE, e.getErrorCode());
        // The args are the host IP, the program path cut before its comma, and the whole message;
        // the path is found even though a newline follows it.
        assertArrayEquals(new Object[]{IP, "/usr/bin/fish", message}, e.getArgs());
    }

    /**
     * Builds the exception for host IP with an unsuccessful AgentResponse holding error code 500
     * and the message.
     */
    private static HttpRequestFailedException failed(String message) {
        return new HttpRequestFailedException(ConnectProperties.builder().hostAddress(IP).build(), "/api/v1/x",
                new AgentResponse<>(false, null, new AgentError(500, message), Response.Status.INTERNAL_SERVER_ERROR));
    }

}

/*
 * Checks ApsaraHostCheckService against a CMDB JSON file written at run time. An address passes
 * only if it is listed under the project the service read during init; the rest fail with
 * APSARA_CHECK_FAILED, and a missing file throws UnexpectedException.
 */
package com.veldevel.ocp.compute.host.manager.apsara;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.compute.host.model.PreCreateHostCheckResult;
import com.veldevel.ocp.core.exception.UnexpectedException;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

// no own Spring context: it would reset the shared H2 schema and BeanUtils
class ApsaraHostCheckServiceTest {

    /**
     * init is pointed at this path, and the file is written only after init, so its content is
     * read when resultHost runs.
     */
    private static final String CMDB = "target/skyline-cmdb-test.json";

    @Test
    void addressesOfTheProjectPassAndTheRestFail() throws Exception {
        ApsaraHostCheckService service = new ApsaraHostCheckService();
        service.setHost(CMDB);
        service.init();
        // The project comes from the client's private field, so matching entries use whatever
        // project init configured.
        String project = (String) ReflectionTestUtils.getField(service.getSkylineHttpClient(), "project");
        new ObjectMapper().writeValue(new File(CMDB), Map.of("tianji_server", List.of(
                server("127.9.0.1", project), server("127.9.0.2", "other"), server("127.9.0.3", project))));

        assertEquals(List.of(result("127.9.0.1", "SUCCESS"), result("127.9.0.2", "APSARA_CHECK_FAILED"),
                result("127.9.0.4", "APSARA_CHECK_FAILED")),
                service.resultHost(List.of("127.9.0.2", "127.9.0.1", "127.9.0.4")));
        assertEquals(List.of(result("127.9.0.2", "APSARA_CHECK_FAILED"), result("127.9.0.4", "APSARA_CHECK_FAILED")),
                service.resultHost(List.of("127.9.0.2", "127.9.0.4")));

        new File(CMDB).delete();
        // With the file deleted, the lookup throws UnexpectedException rather than returning
        // failed results.
        assertThrows(UnexpectedException.class, () -> service.resultHost(List.of("127.9.0.1")));
    }

    private static Map<String, Object> server(String ip, String project) {
        return Map.of("ip", ip, "tianji_project", Map.of("name", project));
    }

    private static PreCreateHostCheckResult result(String ip, String result) {
        return new PreCreateHostCheckResult(ip, result);
    }

}

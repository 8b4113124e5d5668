/*
 * Exercises the API proxy recording path end to end. A proxy zip written under the systems
 * directory is synchronized into an integration object, and a recording request is opened on it. A
 * reported call closes the recording, and a test case made from it runs to a successful result.
 * Each step uses the id returned by the one before.
 */
package com.garravan.irt;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

import static org.assertj.core.api.Assertions.assertThat;

class ApiProxyRecordingProgramTest extends ProgramTest {

    /**
     * A call that an API proxy reports while it is recorded becomes the recording's message group,
     * the group a test case, and the test case a run whose call of the proxy is answered and
     * compared with the recorded answer.
     */
    @Test
    void recordsAReportedProxyCallMakesATestCaseOfItAndRunsIt() throws Exception {
        HttpHeaders headers = signIn(createUser());
        headers.setContentType(MediaType.APPLICATION_JSON);
        // The proxy's base path /v1/orders is the only endpoint content the zip carries.
        Path proxies = Files.createDirectories(Path.of(System.getProperty("irt.stub.systems-dir"), "apim-rec.example/apimanagement/apiproxies"));
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(proxies.resolve("Orders.zip")))) {
            zip.putNextEntry(new ZipEntry("ProxyEndpoint/default.xml"));
            zip.write("<ProxyEndpoint name=\"default\"><base_path>/v1/orders</base_path></ProxyEndpoint>".getBytes());
        }
        jdbcTemplate.update("INSERT INTO irt_license (id, organization_id) VALUES (?, ?)", UUID.randomUUID().toString(), organizationId);
        // The additional data gives a separate message processing host, messageProcessingHost,
        // besides the design host.
        restTemplate.postForEntity("/api/agents", new HttpEntity<>(Map.of("systemId", "APIREC", "platform", "API_MANAGEMENT", "protocol", "https",
            "host", "apim-rec.example", "port", 443, "username", "user", "password", "secret",
            "additionalData", "{\"messageProcessingHost\": \"apim-rec-rt.example\"}"), headers), String.class);
        String agentId = jdbcTemplate.queryForObject("SELECT id FROM agent WHERE organization_id = ? AND system_id = 'APIREC'", String.class, organizationId);
        synchronize(agentId, Map.of("registryTypes", List.of("API_MANAGEMENT"), "trackedObjectTypes", List.of("API_PROXY")), headers);
        // The proxy object is found by title Orders, the zip's file name without .zip.
        String proxyObjectId = jdbcTemplate.queryForObject("SELECT id FROM integration_object WHERE agent_id = ? AND title = 'Orders'", String.class, agentId);

        // A message count of 1 means one reported call should complete the recording.
        String recordingRequestId = post("/api/test-case/recording-requests", Map.of("recordingRequestModels",
            List.of(Map.of("agentObjectId", proxyObjectId, "recordingConfiguration", Map.of("messageCount", 1)))), headers).at("/data/0").asText();
        // The same Base64 body is sent as request payload and as payload, so the recorded request
        // and answer carry the same bytes.
        String order = Base64.getEncoder().encodeToString("<order id=\"7\"/>".getBytes());
        // These headers carry no signed-in session, only the JSON content type.
        HttpHeaders proxyHeaders = new HttpHeaders();
        proxyHeaders.setContentType(MediaType.APPLICATION_JSON);
        post("/api/api-proxy/record-messages", Map.of("agentId", agentId, "apiProxyName", "Orders", "httpMethod", "POST", "pathSuffix", "/items",
            "requestHeaders", Map.of("Content-Type", "application/xml"), "requestPayload", order, "payload", order), proxyHeaders);
        // Checked right after the post with no wait, so the state is expected to change within
        // that call.
        assertThat(jdbcTemplate.queryForObject("SELECT state FROM recording_request WHERE id = ?", String.class, recordingRequestId)).isEqualTo("FINISHED");

        String testCaseId = post("/api/test-case/from-recording-requests",
            List.of(Map.of("recordingRequestId", recordingRequestId, "countOfMessagesForTestCase", 1)), headers).at("/data/0").asText();
        String testRunId = post("/api/test-case/run", Map.of("testCaseIds", List.of(testCaseId)), headers).at("/data/testRunIds/0").asText();
        // The run counts as done once its status leaves UNFINISHED; its single result must then be
        // SUCCESSFUL.
        await(() -> !"UNFINISHED".equals(jdbcTemplate.queryForObject("SELECT status FROM test_run WHERE id = ?", String.class, testRunId)));
        assertThat(jdbcTemplate.queryForList("SELECT result_status FROM test_run_result WHERE test_run_id = ?", String.class, testRunId)).containsExactly("SUCCESSFUL");
        assertThat(jdbcTemplate.queryForObject("SELECT status FROM test_run WHERE id = ?", String.class, testRunId)).isEqualTo("SUCCESSFUL");
    }
}

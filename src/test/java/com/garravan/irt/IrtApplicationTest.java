package com.garravan.irt;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.integration.common.client.HttpMessageSender;
import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.service.GarravanLicenseService;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.test.context.bean.override.mockito.MockitoBean;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Starts the whole program on PostgreSQL and signs in as README describes the first user. The
 * stored licence is still looked up and refused; the licence service itself is replaced here so
 * that an agent can be registered without a licence.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class IrtApplicationTest {

    @Autowired
    private TestRestTemplate restTemplate;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @MockitoBean
    private GarravanLicenseService licenseService;

    private final String organizationId = UUID.randomUUID().toString();

    @BeforeAll
    static void prepareCipherKeyAndStandInTenant() throws Exception {
        System.setProperty("irt.cipher.key", "test-key");
        Path systems = Files.createTempDirectory("irt-systems");
        Files.createDirectories(systems.resolve("tenant.example"));
        Files.writeString(systems.resolve("tenant.example/tenant.json"), "{\"iflMapHost\": \"tenant-iflmap.example\"}");
        System.setProperty("irt.stub.systems-dir", systems.toString());
    }

    @Test
    void signsInAndAsksForTheLicence() throws Exception {
        String email = createUser();
        assertThat(restTemplate.getForEntity("/api/license", String.class).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
        assertThat(login(email, "wrong").getStatusCode().is2xxSuccessful()).isFalse();

        ResponseEntity<String> licence = restTemplate.exchange("/api/license", HttpMethod.GET, new HttpEntity<>(signIn(email)), String.class);
        assertThat(licence.getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        assertThat(new ObjectMapper().readTree(licence.getBody()).get("errorType").asText()).isEqualTo("LicenseException");
    }

    @Test
    void registersAnAgentForAStandInTenantWithItsPasswordEncrypted() throws Exception {
        HttpHeaders headers = signIn(createUser());
        headers.setContentType(MediaType.APPLICATION_JSON);
        Map<String, Object> agent = Map.of("systemId", "TENANT", "platform", "CPI", "protocol", "https",
            "host", "tenant.example", "port", 443, "username", "user", "password", "secret");

        ResponseEntity<String> created = restTemplate.postForEntity("/api/agents", new HttpEntity<>(agent, headers), String.class);
        assertThat(created.getStatusCode()).isEqualTo(HttpStatus.OK);
        String storedPassword = jdbcTemplate.queryForObject(
            "SELECT password FROM agent WHERE organization_id = ? AND system_id = 'TENANT'", String.class, organizationId);
        assertThat(storedPassword).isNotBlank().isNotEqualTo("secret");
    }

    @Test
    void synchronizesAPackageAndItsIFlowFromTheStandInTenant() throws Exception {
        HttpHeaders headers = signIn(createUser());
        String agentId = registerAndSynchronizeTheStandInTenant(headers, Map.of());

        assertThat(jdbcTemplate.queryForList("SELECT object_type || ':' || name FROM tracked_object WHERE agent_id = ? AND NOT deleted", String.class, agentId))
            .contains("PACKAGE:Sales", "CPI_IFLOW:Orders");
    }

    /**
     * A message that reaches the deployed iFlow is recorded, becomes a test case, is sent again as
     * a test run, and the iFlow's answer is polled and compared with the recorded one.
     */
    @Test
    void recordsAMessageMakesATestCaseOfItAndRunsIt() throws Exception {
        HttpHeaders headers = signIn(createUser());
        // the agent's messages are polled every two seconds
        String agentId = registerAndSynchronizeTheStandInTenant(headers, Map.of("prodWsPollingEnabled", true, "poolingCronExpression", "*/2 * * * * *"));
        Path deployment = Path.of(System.getProperty("irt.stub.systems-dir"), "tenant.example/runtime/cloudintegration/Orders.json");
        Files.createDirectories(deployment.getParent());
        Files.writeString(deployment, "{\"endpoints\": [\"/orders\"], \"content\": {\"id\": \"Orders\", \"name\": \"Orders\", "
            + "\"type\": \"INTEGRATION_FLOW\", \"status\": \"STARTED\", \"logConfiguration\": {\"logLevel\": \"TRACE\"}}}");
        String iFlowObjectId = jdbcTemplate.queryForObject("SELECT id FROM integration_object WHERE agent_id = ? AND title = 'Orders'", String.class, agentId);

        assertThat(get("/api/integration-object/" + iFlowObjectId, headers).at("/data/testConfiguration").isObject()).isTrue();
        JsonNode recording = post("/api/test-case/recording-requests", Map.of("recordingRequestModels", List.of(
            Map.of("agentObjectId", iFlowObjectId, "recordingConfiguration", Map.of("messageCount", 1)))), headers);
        String recordingRequestId = recording.at("/data/0").asText();
        // a sender system calls the iFlow on the stand-in tenant
        RequestContext tenant = RequestContext.builder().connectionProperties(ConnectionProperties.builder().url("https://tenant.example").build()).build();
        HttpHeaders messageHeaders = new HttpHeaders();
        messageHeaders.setContentType(MediaType.APPLICATION_XML);
        new HttpMessageSender(null).sendMessage(tenant, "https://tenant-iflmap.example/http/orders", HttpMethod.POST,
            new HttpEntity<>("<Order><Id>42</Id></Order>".getBytes(), messageHeaders));
        await(() -> "FINISHED".equals(jdbcTemplate.queryForObject("SELECT state FROM recording_request WHERE id = ?", String.class, recordingRequestId)));

        String testCaseId = post("/api/test-case/from-recording-requests",
            List.of(Map.of("recordingRequestId", recordingRequestId, "countOfMessagesForTestCase", 1)), headers).at("/data/0").asText();
        String testRunId = post("/api/test-case/run", Map.of("testCaseIds", List.of(testCaseId)), headers).at("/data/testRunIds/0").asText();
        await(() -> jdbcTemplate.queryForObject("SELECT count(*) FROM test_run_result WHERE test_run_id = ? AND payload_id IS NOT NULL", Integer.class, testRunId) > 0);

        // the iFlow answered the test message as it answered the recorded one (payloads are stored zipped)
        Map<String, Object> payloads = jdbcTemplate.queryForMap("SELECT received.payload AS received, expected.payload AS expected FROM test_run_result result"
            + " JOIN blob_store_entry received ON received.id = result.payload_id JOIN message ON message.id = result.expected_message_id"
            + " JOIN blob_store_entry expected ON expected.id = message.payload_id WHERE result.test_run_id = ?", testRunId);
        assertThat(unzip((byte[]) payloads.get("received"))).isEqualTo(unzip((byte[]) payloads.get("expected"))).isEqualTo("<Order><Id>42</Id></Order>");

        // the test case runs again as the test suite of a ticket
        String landscapeId = createPiLandscape(headers);
        String ticketId = post("/api/ticket", Map.of("name", "Orders tested", "ticketType", "DEVELOPMENT", "mainLandscapeId", landscapeId,
            "targetLandscapeId", landscapeId), headers).at("/data/id").asText();
        post("/api/ticket/" + ticketId + "/change-links", Map.of("ticketId", ticketId, "selectedTestCaseIdsForAdding", List.of(testCaseId)), headers);
        assertThat(get("/api/ticket/" + ticketId + "/lookup-test-cases", headers).at("/data/linkedTestCases/0/id").asText()).isEqualTo(testCaseId);
        post("/api/ticket/" + ticketId + "/run", Map.of(), headers);
        await(() -> jdbcTemplate.queryForObject("SELECT count(*) FROM test_run_result result JOIN test_run run ON run.id = result.test_run_id"
            + " WHERE run.test_case_id = ? AND run.testing_template_run_id IS NOT NULL AND result.payload_id IS NOT NULL", Integer.class, testCaseId) > 0);
    }

    /**
     * A composite landscape from the development tenant to a test tenant is created, a ticket takes
     * the iFlow, its transport is started, imported into the test tenant and rolled back there.
     */
    @Test
    void transportsAnIFlowFromTheDevelopmentTenantToTheTestTenant() throws Exception {
        HttpHeaders headers = signIn(createUser());
        String devAgentId = registerAndSynchronizeTheStandInTenant(headers, Map.of());
        Path qaTenant = Path.of(System.getProperty("irt.stub.systems-dir"), "qa-tenant.example");
        Files.createDirectories(qaTenant);
        Files.writeString(qaTenant.resolve("tenant.json"), "{\"iflMapHost\": \"qa-tenant-iflmap.example\"}");
        String qaAgentId = registerAgent(headers, "QA", "qa-tenant.example", Map.of());

        JsonNode composite = post("/api/landscapes/composite", Map.of("newCompositeLandscapeId", "SALES-" + organizationId, "platform", "CPI",
            "createBinaryLandscapeRequests", List.of(Map.of("name", "DEV to QA " + organizationId, "platform", "CPI", "sourceAgentId", devAgentId,
                "sourceItemDescription", "DEV", "targetAgentId", qaAgentId, "targetItemDescription", "QA", "parameterMappingRules", Map.of()))), headers);
        JsonNode landscape = composite.at("/data/landscapes/0");
        String iFlowId = jdbcTemplate.queryForObject("SELECT id FROM tracked_object WHERE agent_id = ? AND name = 'Orders' AND NOT deleted", String.class, devAgentId);
        JsonNode ticket = post("/api/ticket", Map.of("name", "Orders to QA", "ticketType", "DEVELOPMENT", "mainLandscapeId", landscape.get("id").asText(),
            "targetLandscapeId", landscape.get("id").asText(), "cttProObjectIds", List.of(iFlowId)), headers);
        String startRequestId = post("/api/ticket/start-transports-for-tickets", Map.of("ticketIds", List.of(ticket.at("/data/id").asText())), headers)
            .at("/data").asText();
        JsonNode started = awaitFinished("/api/ticket/start-transport-for-tickets/result/" + startRequestId, headers);

        String importUrl = "/api/transport/" + started.at("/createdTransportIds/0").asText() + "/import?targetLandscapeItemId=";
        // the source system is never a target
        ResponseEntity<String> intoTheSource = restTemplate.postForEntity(importUrl + landscape.at("/landscapeItems/0/id").asText(), new HttpEntity<>(null, headers), String.class);
        assertThat(intoTheSource.getBody()).contains("is not possible");
        String importRequestId = post(importUrl + landscape.at("/landscapeItems/1/id").asText(), null, headers).at("/data").asText();
        JsonNode imported = awaitFinished("/api/transport/process/" + importRequestId, headers);

        assertThat(imported.get("errorMessage").isNull() && imported.get("warningMessage").isNull()).as(imported.get("progressLogs").toString()).isTrue();
        assertThat(qaTenant.resolve("packages/Sales/artifacts/Orders/content.zip")).exists();
        assertThat(jdbcTemplate.queryForList("SELECT status FROM transport_item WHERE transport_id = ? AND NOT source_transport_item", String.class,
            started.at("/createdTransportIds/0").asText())).containsOnly("IMPORTED_SUCCESSFULLY");

        String rollbackRequestId = post(importUrl + landscape.at("/landscapeItems/1/id").asText() + "&rollback=true", null, headers).at("/data").asText();
        JsonNode rolledBack = awaitFinished("/api/transport/process/" + rollbackRequestId, headers);
        assertThat(rolledBack.get("errorMessage").isNull()).as(rolledBack.get("progressLogs").toString()).isTrue();
        assertThat(qaTenant.resolve("packages/Sales")).doesNotExist();
        assertThat(jdbcTemplate.queryForObject("SELECT status FROM transport WHERE id = ?", String.class, started.at("/createdTransportIds/0").asText()))
            .isEqualTo("REVERTED");
    }

    @Test
    void createsAPiLandscapeWithItsSystems() throws Exception {
        HttpHeaders headers = signIn(createUser());
        headers.setContentType(MediaType.APPLICATION_JSON);
        String landscapeId = createPiLandscape(headers);

        assertThat(jdbcTemplate.queryForList("SELECT agent_system_id FROM landscape_item WHERE landscape_id = ? ORDER BY order_num", String.class, landscapeId))
            .containsExactly("PIDEV", "PIQA");
    }

    private String createPiLandscape(HttpHeaders headers) throws Exception {
        List<Map<String, Object>> items = new ArrayList<>();
        for (String systemId : List.of("PIDEV", "PIQA")) {
            String agentId = UUID.randomUUID().toString();
            jdbcTemplate.update("INSERT INTO agent (id, organization_id, platform, system_id, protocol, host, port) VALUES (?, ?, 'PRO', ?, 'http', '127.0.0.1', 50000)",
                agentId, organizationId, systemId);
            items.add(Map.of("agentId", agentId, "systemDescription", systemId, "orderNum", items.size() + 1));
        }
        return post("/api/landscapes", Map.of("name", "PI " + organizationId, "platform", "PRO", "binary", true,
            "useIntegratedTransportManagement", true, "parameterMappingRules", Map.of(), "landscapeItems", items), headers).at("/data/id").asText();
    }

    @Test
    void deploysAndUndeploysAnIFlowOnTheStandInTenant() throws Exception {
        HttpHeaders headers = signIn(createUser());
        String agentId = registerAndSynchronizeTheStandInTenant(headers, Map.of());
        String groupId = jdbcTemplate.queryForObject("SELECT group_id FROM tracked_object WHERE agent_id = ? AND name = 'Orders' AND NOT deleted", String.class, agentId);

        String requestId = post("/api/deployment", Map.of("operation", "DEPLOY", "agentId", agentId, "trackedObjectGroupIds", List.of(groupId)), headers)
            .at("/data").asText();
        JsonNode deployment = awaitFinished("/api/deployment/" + requestId, headers);

        assertThat(deployment.get("errorMessage").isNull()).as(deployment.get("progressLogs").toString()).isTrue();
        Path runtimeArtifact = Path.of(System.getProperty("irt.stub.systems-dir"), "tenant.example/runtime/cloudintegration/Orders.json");
        JsonNode deployed = new ObjectMapper().readTree(runtimeArtifact.toFile());
        assertThat(deployed.at("/content/status").asText()).isEqualTo("STARTED");
        assertThat(deployed.at("/content/deployedOn").isNumber()).isTrue();

        requestId = post("/api/deployment", Map.of("operation", "UNDEPLOY", "agentId", agentId, "trackedObjectGroupIds", List.of(groupId)), headers)
            .at("/data").asText();
        JsonNode undeployment = awaitFinished("/api/deployment/" + requestId, headers);
        assertThat(undeployment.get("errorMessage").isNull()).as(undeployment.get("progressLogs").toString()).isTrue();
        assertThat(runtimeArtifact).doesNotExist();
    }

    private JsonNode awaitFinished(String url, HttpHeaders headers) throws Exception {
        return awaitFinished(url, headers, "finished");
    }

    private JsonNode awaitFinished(String url, HttpHeaders headers, String finishedFlag) throws Exception {
        JsonNode[] result = new JsonNode[1];
        await(() -> {
            result[0] = get(url, headers).get("data");
            return result[0].get(finishedFlag).asBoolean();
        });
        return result[0];
    }

    private String registerAndSynchronizeTheStandInTenant(HttpHeaders headers, Map<String, Object> agentSettings) throws Exception {
        Path artifact = Path.of(System.getProperty("irt.stub.systems-dir"), "tenant.example/packages/Sales/artifacts/Orders");
        Files.createDirectories(artifact);
        Files.writeString(artifact.resolve("../../package.json"), "{\"displayedName\": \"Sales\", \"shortDescription\": \"\", \"vendor\": \"Garravan\", \"version\": \"1.0.0\"}");
        Files.writeString(artifact.resolve("artifact.json"), "{\"type\": \"INTEGRATION_FLOW\", \"displayedName\": \"Orders\", \"version\": \"1.0.0\"}");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(artifact.resolve("content.zip")))) {
            zip.putNextEntry(new ZipEntry("src/main/resources/scenarioflows/integrationflow/Orders.iflw"));
            zip.write(Files.readAllBytes(Path.of("src/test/resources/iflow/Orders.iflw")));
        }
        // The run looks the stored licence up and has the (replaced) licence service check it; an
        // unsigned record stands for it here.
        jdbcTemplate.update("INSERT INTO irt_license (id, organization_id) VALUES (?, ?)", UUID.randomUUID().toString(), organizationId);
        headers.setContentType(MediaType.APPLICATION_JSON);
        String agentId = registerAgent(headers, "TENANT", "tenant.example", agentSettings);

        String resultUrl = "/api/ctt/agent/" + agentId + "/sync/" + post("/api/ctt/agent/" + agentId + "/sync",
            Map.of("registryTypes", List.of("CLOUD_INTEGRATION"), "trackedObjectTypes", List.of("PACKAGE", "CPI_IFLOW")), headers)
            .at("/data/synchronizationResultId").asText();
        JsonNode result = awaitFinished(resultUrl, headers, "synchronizationFinished");
        assertThat(result.get("synchronizationFailed").asBoolean()).as(result.path("errorMessage").asText()).isFalse();
        return agentId;
    }

    private String registerAgent(HttpHeaders headers, String systemId, String host, Map<String, Object> agentSettings) throws Exception {
        restTemplate.postForEntity("/api/agents", new HttpEntity<>(Map.of("systemId", systemId, "platform", "CPI", "protocol", "https",
            "host", host, "port", 443, "username", "user", "password", "secret",
            "additionalData", new ObjectMapper().writeValueAsString(agentSettings)), headers), String.class);
        return jdbcTemplate.queryForObject("SELECT id FROM agent WHERE organization_id = ? AND system_id = ?", String.class, organizationId, systemId);
    }

    private JsonNode get(String url, HttpHeaders headers) throws Exception {
        ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.GET, new HttpEntity<>(headers), String.class);
        assertThat(response.getStatusCode()).as(response.getBody()).isEqualTo(HttpStatus.OK);
        return new ObjectMapper().readTree(response.getBody());
    }

    private JsonNode post(String url, Object body, HttpHeaders headers) throws Exception {
        ResponseEntity<String> response = restTemplate.postForEntity(url, new HttpEntity<>(body, headers), String.class);
        assertThat(response.getStatusCode()).as(response.getBody()).isEqualTo(HttpStatus.OK);
        return new ObjectMapper().readTree(response.getBody());
    }

    private static String unzip(byte[] zipped) throws Exception {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(zipped))) {
            zip.getNextEntry();
            return new String(zip.readAllBytes());
        }
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 240 && !condition.call(); i++) {
            Thread.sleep(500);
        }
        assertThat(condition.call()).isTrue();
    }

    private String createUser() {
        String userId = UUID.randomUUID().toString();
        String email = "admin-" + userId + "@example.com";
        jdbcTemplate.update("INSERT INTO organization (id, name) VALUES (?, ?) ON CONFLICT (id) DO NOTHING", organizationId, "Test organization");
        jdbcTemplate.update("INSERT INTO irt_user (id, name, email, password, organization_id) VALUES (?, ?, ?, ?, ?)",
            userId, "Admin", email, new BCryptPasswordEncoder().encode("secret"), organizationId);
        jdbcTemplate.update("INSERT INTO user_role (user_id, role) VALUES (?, ?)", userId, "IRT_ADMIN");
        return email;
    }

    private HttpHeaders signIn(String email) throws Exception {
        ResponseEntity<String> login = login(email, "secret");
        assertThat(login.getStatusCode()).isEqualTo(HttpStatus.OK);
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(new ObjectMapper().readTree(login.getBody()).get("token").asText());
        return headers;
    }

    private ResponseEntity<String> login(String email, String password) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("email", email);
        form.add("password", password);
        return restTemplate.postForEntity("/login", new HttpEntity<>(form, headers), String.class);
    }
}

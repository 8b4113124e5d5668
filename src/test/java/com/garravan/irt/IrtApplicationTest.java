/*
 * End-to-end tests through the HTTP API, the database and the folders under the
 * irt.stub.systems-dir property. They cover sign-in and licence errors, agent registration with
 * the password not stored as sent, synchronization, turning a recorded message into a test case
 * and running it, transport between two tenants, PI landscapes, and deployment. Most tests start
 * from signIn(createUser()) and read results back with jdbcTemplate, scoped by organizationId or
 * the agent id. Asynchronous work is waited for with await or awaitFinished before asserting. The
 * recording test runs in steps that each need the one before: recording, test case, successful
 * run, changed expected payload with a failed run, exports and Groovy data, then a ticket's suite
 * run.
 */
package com.garravan.irt;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.commons.ZipUtils;
import com.garravan.integration.common.client.HttpMessageSender;
import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.common.dto.filter.TestRunFilter;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.service.report.CsvReportService;
import com.garravan.irt.testing.testcase.GroovyScriptGeneratorService;
import com.garravan.irt.testing.testcase.result.TestDataDownloadService;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

import static org.assertj.core.api.Assertions.assertThat;

class IrtApplicationTest extends ProgramTest {

    /**
     * These beans are called directly in the recording test to check CSV export, Groovy test data
     * and the run's test data archive.
     */
    @Autowired
    private CsvReportService csvReportService;

    @Autowired
    private GroovyScriptGeneratorService groovyScriptGeneratorService;

    @Autowired
    private TestDataDownloadService testDataDownloadService;

    @Autowired
    private MessageDao messageDao;

    @Test
    void signsInAndAsksForTheLicence() throws Exception {
        String email = createUser();
        // Without a session the licence endpoint answers 401, and a wrong password does not log
        // in.
        assertThat(restTemplate.getForEntity("/api/license", String.class).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
        assertThat(login(email, "wrong").getStatusCode().is2xxSuccessful()).isFalse();

        ResponseEntity<String> licence = restTemplate.exchange("/api/license", HttpMethod.GET, new HttpEntity<>(signIn(email)), String.class);
        // A signed-in user whose organization has no irt_license row gets a 500 whose JSON body
        // names LicenseException; the Git and search tests insert such a row before working.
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
        // Read straight from the agent table to show that the stored value is not blank and
        // differs from the plaintext "secret".
        String storedPassword = jdbcTemplate.queryForObject(
            "SELECT password FROM agent WHERE organization_id = ? AND system_id = 'TENANT'", String.class, organizationId);
        assertThat(storedPassword).isNotBlank().isNotEqualTo("secret");
    }

    @Test
    void synchronizesAPackageAndItsIFlowFromTheStandInTenant() throws Exception {
        HttpHeaders headers = signIn(createUser());
        String agentId = registerAndSynchronizeTheStandInTenant(headers, Map.of());

        // Concatenates object_type and name for each row, skipping deleted ones, so a single list
        // shows both the package and the iFlow.
        assertThat(jdbcTemplate.queryForList("SELECT object_type || ':' || name FROM tracked_object WHERE agent_id = ? AND NOT deleted", String.class, agentId))
            .contains("PACKAGE:Sales", "CPI_IFLOW:Orders");
    }

    /**
     * A message that reaches the deployed iFlow is recorded, becomes a test case, is sent again as
     * a test run, and the iFlow's answer is polled and compared with the recorded one; the run
     * finishes with the outcome of the comparison.
     */
    @Test
    void recordsAMessageMakesATestCaseOfItAndRunsIt() throws Exception {
        HttpHeaders headers = signIn(createUser());
        // the agent's messages are polled every two seconds
        String agentId = registerAndSynchronizeTheStandInTenant(headers, Map.of("prodWsPollingEnabled", true, "poolingCronExpression", "*/2 * * * * *"));
        // The runtime file for Orders gives it the /orders endpoint, status STARTED and TRACE log
        // level; the message below is posted to that path on the iflMap host.
        Path deployment = Path.of(System.getProperty("irt.stub.systems-dir"), "tenant.example/runtime/cloudintegration/Orders.json");
        Files.createDirectories(deployment.getParent());
        Files.writeString(deployment, "{\"endpoints\": [\"/orders\"], \"content\": {\"id\": \"Orders\", \"name\": \"Orders\", "
            + "\"type\": \"INTEGRATION_FLOW\", \"status\": \"STARTED\", \"logConfiguration\": {\"logLevel\": \"TRACE\"}}}");
        // The integration_object id, not the tracked_object id, is what the integration-object
        // endpoint and recordingRequestModels take.
        String iFlowObjectId = jdbcTemplate.queryForObject("SELECT id FROM integration_object WHERE agent_id = ? AND title = 'Orders'", String.class, agentId);

        // The iFlow must have a testConfiguration object before recording is requested.
        assertThat(get("/api/integration-object/" + iFlowObjectId, headers).at("/data/testConfiguration").isObject()).isTrue();
        JsonNode recording = post("/api/test-case/recording-requests", Map.of("recordingRequestModels", List.of(
            Map.of("agentObjectId", iFlowObjectId, "recordingConfiguration", Map.of("messageCount", 1)))), headers);
        // The first element of data is the recording request's id, later used to poll its state
        // and to build the test case.
        String recordingRequestId = recording.at("/data/0").asText();
        // a sender system calls the iFlow on the stand-in tenant
        RequestContext tenant = RequestContext.builder().connectionProperties(ConnectionProperties.builder().url("https://tenant.example").build()).build();
        HttpHeaders messageHeaders = new HttpHeaders();
        messageHeaders.setContentType(MediaType.APPLICATION_XML);
        // The RequestContext carries the tenant URL, while the message itself goes to the iflMap
        // host's /http/orders path.
        new HttpMessageSender(null).sendMessage(tenant, "https://tenant-iflmap.example/http/orders", HttpMethod.POST,
            new HttpEntity<>("<Order><Id>42</Id></Order>".getBytes(), messageHeaders));
        // The request, limited to one message, reaches FINISHED only after the order above is
        // recorded.
        await(() -> "FINISHED".equals(jdbcTemplate.queryForObject("SELECT state FROM recording_request WHERE id = ?", String.class, recordingRequestId)));

        String testCaseId = post("/api/test-case/from-recording-requests",
            List.of(Map.of("recordingRequestId", recordingRequestId, "countOfMessagesForTestCase", 1)), headers).at("/data/0").asText();
        // The run endpoint returns the created run ids under data.testRunIds; only one test case
        // is sent, so index 0 is its run.
        String testRunId = post("/api/test-case/run", Map.of("testCaseIds", List.of(testCaseId)), headers).at("/data/testRunIds/0").asText();
        // A result row with a payload_id means the iFlow's answer to the replayed message has been
        // stored.
        await(() -> jdbcTemplate.queryForObject("SELECT count(*) FROM test_run_result WHERE test_run_id = ? AND payload_id IS NOT NULL", Integer.class, testRunId) > 0);

        // the iFlow answered the test message as it answered the recorded one (payloads are stored zipped)
        Map<String, Object> payloads = jdbcTemplate.queryForMap("SELECT received.payload AS received, expected.payload AS expected FROM test_run_result result"
            + " JOIN blob_store_entry received ON received.id = result.payload_id JOIN message ON message.id = result.expected_message_id"
            + " JOIN blob_store_entry expected ON expected.id = message.payload_id WHERE result.test_run_id = ?", testRunId);
        // All three must match: received, recorded and the order that was originally sent.
        assertThat(unzip((byte[]) payloads.get("received"))).isEqualTo(unzip((byte[]) payloads.get("expected"))).isEqualTo("<Order><Id>42</Id></Order>");
        await(() -> !"UNFINISHED".equals(jdbcTemplate.queryForObject("SELECT status FROM test_run WHERE id = ?", String.class, testRunId)));
        assertThat(jdbcTemplate.queryForList("SELECT result_status FROM test_run_result WHERE test_run_id = ?", String.class, testRunId)).containsOnly("SUCCESSFUL");
        assertThat(jdbcTemplate.queryForMap("SELECT status, successful_messages_count, failed_messages_count FROM test_run WHERE id = ?", testRunId))
            .containsEntry("status", "SUCCESSFUL").containsEntry("failed_messages_count", 0).containsEntry("successful_messages_count", 1);

        // an answer that differs from the recorded one fails the run, and the runs' export says so
        jdbcTemplate.update("UPDATE blob_store_entry SET payload = ? WHERE id IN (SELECT payload_id FROM message WHERE test_case_id = ? AND direction = 'OUTBOUND')",
            ZipUtils.compress("<Order><Id>43</Id></Order>".getBytes(), "payload"), testCaseId);
        String failedRunId = post("/api/test-case/run", Map.of("testCaseIds", List.of(testCaseId)), headers).at("/data/testRunIds/0").asText();
        await(() -> !"UNFINISHED".equals(jdbcTemplate.queryForObject("SELECT status FROM test_run WHERE id = ?", String.class, failedRunId)));
        assertThat(jdbcTemplate.queryForList("SELECT result_status FROM test_run_result WHERE test_run_id = ?", String.class, failedRunId)).containsOnly("FAILED");
        // Limiting the filter to this test case makes the export cover both of its runs, one
        // successful and one failed.
        TestRunFilter runsOfTheTestCase = new TestRunFilter(organizationId);
        runsOfTheTestCase.setTestCaseIds(List.of(testCaseId));
        assertThat(new String(csvReportService.exportTestRuns(runsOfTheTestCase))).contains("SUCCESSFUL", "FAILED");

        // the Groovy test data of the test case and the test data of the run with its report are produced
        String inboundMessageId = jdbcTemplate.queryForObject("SELECT id FROM message WHERE test_case_id = ? AND direction = 'INBOUND'", String.class, testCaseId);
        // The inbound message still holds the Id 42 order, because only the outbound payload was
        // changed.
        assertThat(new String(groovyScriptGeneratorService.buildTestDataForMessage(messageDao.selectById(inboundMessageId)))).contains("<Order><Id>42</Id></Order>");
        String failedResultId = jdbcTemplate.queryForObject("SELECT id FROM test_run_result WHERE test_run_id = ?", String.class, failedRunId);
        assertThat(groovyScriptGeneratorService.buildScriptForTestRunResult(failedResultId)).contains("<Order><Id>42</Id></Order>");
        assertThat(groovyScriptGeneratorService.generateGroovyScriptsTestData(testCaseId)).isNotEmpty();
        List<String> testDataFiles = new ArrayList<>();
        // Collects the entry names of the failed run's export archive; four entries are expected,
        // one of them report.xlsx.
        try (ZipInputStream testData = new ZipInputStream(new ByteArrayInputStream(testDataDownloadService.createTestRunResultsExport(failedRunId, organizationId, false)))) {
            for (ZipEntry entry = testData.getNextEntry(); entry != null; entry = testData.getNextEntry()) {
                testDataFiles.add(entry.getName());
            }
        }
        assertThat(testDataFiles).contains("report.xlsx").hasSize(4);

        // the test case runs again as the test suite of a ticket
        String landscapeId = createPiLandscape(headers);
        String ticketId = post("/api/ticket", Map.of("name", "Orders tested", "ticketType", "DEVELOPMENT", "mainLandscapeId", landscapeId,
            "targetLandscapeId", landscapeId), headers).at("/data/id").asText();
        // Links the test case to the ticket, and the lookup below confirms it is the first linked
        // test case.
        post("/api/ticket/" + ticketId + "/change-links", Map.of("ticketId", ticketId, "selectedTestCaseIdsForAdding", List.of(testCaseId)), headers);
        assertThat(get("/api/ticket/" + ticketId + "/lookup-test-cases", headers).at("/data/linkedTestCases/0/id").asText()).isEqualTo(testCaseId);
        post("/api/ticket/" + ticketId + "/run", Map.of(), headers);
        // Runs with a testing_template_run_id belong to the ticket's suite; the wait ends once one
        // of them has stored an answer.
        await(() -> jdbcTemplate.queryForObject("SELECT count(*) FROM test_run_result result JOIN test_run run ON run.id = result.test_run_id"
            + " WHERE run.test_case_id = ? AND run.testing_template_run_id IS NOT NULL AND result.payload_id IS NOT NULL", Integer.class, testCaseId) > 0);
        // the test suite run counts its finished run, which failed as the expected message differs
        await(() -> jdbcTemplate.queryForObject("SELECT count(*) FROM testing_template_run suite JOIN test_run run ON run.testing_template_run_id = suite.id"
            + " WHERE run.test_case_id = ? AND suite.result_status = 'FAILED' AND suite.failed_count = 1", Integer.class, testCaseId) > 0);
    }

    /**
     * A composite landscape from the development tenant to a test tenant is created, a ticket takes
     * the iFlow, its transport is started, imported into the test tenant and rolled back there.
     */
    @Test
    void transportsAnIFlowFromTheDevelopmentTenantToTheTestTenant() throws Exception {
        HttpHeaders headers = signIn(createUser());
        String devAgentId = registerAndSynchronizeTheStandInTenant(headers, Map.of());
        // The QA tenant folder holds only tenant.json, so any Sales package found there after
        // import came from the transport.
        Path qaTenant = Path.of(System.getProperty("irt.stub.systems-dir"), "qa-tenant.example");
        Files.createDirectories(qaTenant);
        Files.writeString(qaTenant.resolve("tenant.json"), "{\"iflMapHost\": \"qa-tenant-iflmap.example\"}");
        String qaAgentId = registerAgent(headers, "QA", "qa-tenant.example", Map.of());

        // The composite id and the binary landscape name include organizationId, so each user's
        // landscapes are distinct; landscapeItems 0 is the DEV source and 1 the QA target.
        JsonNode composite = post("/api/landscapes/composite", Map.of("newCompositeLandscapeId", "SALES-" + organizationId, "platform", "CPI",
            "createBinaryLandscapeRequests", List.of(Map.of("name", "DEV to QA " + organizationId, "platform", "CPI", "sourceAgentId", devAgentId,
                "sourceItemDescription", "DEV", "targetAgentId", qaAgentId, "targetItemDescription", "QA", "parameterMappingRules", Map.of()))), headers);
        JsonNode landscape = composite.at("/data/landscapes/0");
        // The ticket takes the Orders tracked_object id through cttProObjectIds.
        String iFlowId = jdbcTemplate.queryForObject("SELECT id FROM tracked_object WHERE agent_id = ? AND name = 'Orders' AND NOT deleted", String.class, devAgentId);
        JsonNode ticket = post("/api/ticket", Map.of("name", "Orders to QA", "ticketType", "DEVELOPMENT", "mainLandscapeId", landscape.get("id").asText(),
            "targetLandscapeId", landscape.get("id").asText(), "cttProObjectIds", List.of(iFlowId)), headers);
        // Starting transports returns a request id; awaitFinished polls its result, which lists
        // createdTransportIds.
        String startRequestId = post("/api/ticket/start-transports-for-tickets", Map.of("ticketIds", List.of(ticket.at("/data/id").asText())), headers)
            .at("/data").asText();
        JsonNode started = awaitFinished("/api/ticket/start-transport-for-tickets/result/" + startRequestId, headers);

        // The URL ends at the targetLandscapeItemId parameter, and each call appends the item id.
        String importUrl = "/api/transport/" + started.at("/createdTransportIds/0").asText() + "/import?targetLandscapeItemId=";
        // the source system is never a target
        ResponseEntity<String> intoTheSource = restTemplate.postForEntity(importUrl + landscape.at("/landscapeItems/0/id").asText(), new HttpEntity<>(null, headers), String.class);
        assertThat(intoTheSource.getBody()).contains("is not possible");
        String importRequestId = post(importUrl + landscape.at("/landscapeItems/1/id").asText(), null, headers).at("/data").asText();
        JsonNode imported = awaitFinished("/api/transport/process/" + importRequestId, headers);

        // progressLogs becomes the assertion description, so a failure shows the transport log.
        assertThat(imported.get("errorMessage").isNull() && imported.get("warningMessage").isNull()).as(imported.get("progressLogs").toString()).isTrue();
        assertThat(qaTenant.resolve("packages/Sales/artifacts/Orders/content.zip")).exists();
        // Only target-side items, those not flagged source_transport_item, are checked for
        // IMPORTED_SUCCESSFULLY.
        assertThat(jdbcTemplate.queryForList("SELECT status FROM transport_item WHERE transport_id = ? AND NOT source_transport_item", String.class,
            started.at("/createdTransportIds/0").asText())).containsOnly("IMPORTED_SUCCESSFULLY");

        // The same import with rollback=true must remove packages/Sales from the QA folder and
        // mark the transport REVERTED.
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

        // Ordering by order_num gives the landscape's systems in sequence, PIDEV before PIQA.
        assertThat(jdbcTemplate.queryForList("SELECT agent_system_id FROM landscape_item WHERE landscape_id = ? ORDER BY order_num", String.class, landscapeId))
            .containsExactly("PIDEV", "PIQA");
    }

    @Test
    void deploysAndUndeploysAnIFlowOnTheStandInTenant() throws Exception {
        HttpHeaders headers = signIn(createUser());
        String agentId = registerAndSynchronizeTheStandInTenant(headers, Map.of());
        // Deployment works on tracked-object groups, so the group_id of Orders is sent, not its
        // tracked_object id.
        String groupId = jdbcTemplate.queryForObject("SELECT group_id FROM tracked_object WHERE agent_id = ? AND name = 'Orders' AND NOT deleted", String.class, agentId);

        String requestId = post("/api/deployment", Map.of("operation", "DEPLOY", "agentId", agentId, "trackedObjectGroupIds", List.of(groupId)), headers)
            .at("/data").asText();
        JsonNode deployment = awaitFinished("/api/deployment/" + requestId, headers);

        assertThat(deployment.get("errorMessage").isNull()).as(deployment.get("progressLogs").toString()).isTrue();
        // Deploying writes this runtime file with status STARTED and a numeric deployedOn;
        // undeploying deletes it.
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
}

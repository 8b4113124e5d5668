/*
 * Exercises tickets through the program's HTTP API with headers from signIn, and writes rows
 * straight to the database where the test needs data it does not create through the API. The tests
 * cover search, filter and sort, test-case lookup together with the ticket's last run, creating
 * tickets concurrently, and a transport from DEV through QA to PRD. createCompositeLandscape
 * registers QA and PRD agents on tenant folders made by tenant and joins the two hops into one
 * composite landscape. createTicket and transport build the requests, and names turns a JSON array
 * of tickets into a list for the order-sensitive asserts.
 */
package com.garravan.irt;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

import static org.assertj.core.api.Assertions.assertThat;

class TicketProgramTest extends ProgramTest {

    /**
     * Tickets of the two landscapes of a composite landscape, one of them canceled: search, filter
     * and the tickets offered for reuse by the next transport keep to what they are asked for.
     */
    @Test
    void searchesFiltersAndSortsTickets() throws Exception {
        HttpHeaders headers = signIn(createUser());
        headers.setContentType(MediaType.APPLICATION_JSON);
        // The tests read index 0 as DEV to QA and index 1 as QA to PRD, the order in which the
        // request lists them.
        JsonNode landscapes = createCompositeLandscape(headers, registerAgent(headers, "DEV", tenant("dev23.example"), Map.of()));
        String first = landscapes.at("/0/id").asText();
        String second = landscapes.at("/1/id").asText();
        // Alpha and Beta go on the second landscape and Gamma on the first, so the landscape
        // search below matches exactly two tickets.
        createTicket(headers, "Alpha fix", second, List.of(), null);
        String beta = createTicket(headers, "Beta fix", second, List.of(), null);
        String gamma = createTicket(headers, "Gamma change", first, List.of(), null);
        // After Beta is canceled it is the only CANCELED match, and Alpha is the only other ticket
        // left on the second landscape; that leaves Alpha alone in the reuse list below.
        post("/api/ticket/" + beta + "/cancel", Map.of(), headers);

        assertThat(names(post("/api/ticket/search", Map.of("landscapeIds", List.of(second)), headers).get("data"))).containsExactlyInAnyOrder("Alpha fix", "Beta fix");
        assertThat(names(post("/api/ticket/search", Map.of("ticketStatuses", List.of("CANCELED")), headers).get("data"))).containsExactly("Beta fix");
        // The filter value "FIX" is upper case yet matches "Alpha fix" and "Beta fix", so the name
        // match ignores case; "Gamma change" contains no "fix".
        assertThat(names(post("/api/ticket/filter", Map.of("name", "FIX"), headers).at("/data/tickets"))).containsExactlyInAnyOrder("Alpha fix", "Beta fix");
        // containsExactly checks order as well: NAME ASC gives Alpha, Beta, Gamma and DESC gives
        // the reverse.
        assertThat(names(post("/api/ticket/filter", Map.of("sortEntities", List.of(Map.of("columnName", "NAME", "sortDirection", "ASC"))), headers)
            .at("/data/tickets"))).containsExactly("Alpha fix", "Beta fix", "Gamma change");
        assertThat(names(post("/api/ticket/filter", Map.of("sortEntities", List.of(Map.of("columnName", "NAME", "sortDirection", "DESC"))), headers)
            .at("/data/tickets"))).containsExactly("Gamma change", "Beta fix", "Alpha fix");
        // The path carries the second landscape, Gamma as the current ticket and "none" where a
        // transport id goes. Beta is canceled and Gamma belongs to the other landscape, so only
        // Alpha is offered.
        assertThat(names(get("/api/ticket/landscapes/" + second + "/tickets/" + gamma + "/transports/none/available-next-tickets-for-reuse", headers)
            .get("data"))).containsExactly("Alpha fix");
    }

    /**
     * A test case recorded on the ticket's iFlow is found, then linked; the ticket's view shows the
     * last run of its test suite with the test runs and their counts so far.
     */
    @Test
    void looksUpTheTestCasesOfTheTicketsIFlowAndShowsItsLastRun() throws Exception {
        HttpHeaders headers = signIn(createUser());
        String devAgentId = registerAndSynchronizeTheStandInTenant(headers, Map.of());
        // The ticket is on the DEV to QA landscape and carries the DEV agent's Orders iFlow.
        String ticketId = createTicket(headers, "Orders tested", createCompositeLandscape(headers, devAgentId).at("/0/id").asText(), List.of(iFlowOf(devAgentId)), null);
        String testCaseId = UUID.randomUUID().toString();
        // The INSERT ... SELECT copies id and agent_system_id from the DEV agent's integration
        // object titled Orders, so the test case points at the same object as the ticket's iFlow;
        // if no such row exists, nothing is inserted.
        jdbcTemplate.update("INSERT INTO test_case (id, organization_id, title, test_case_type, agent_object_id, agent_system_id) "
            + "SELECT ?, ?, 'Orders', 'REGRESSION', id, agent_system_id FROM integration_object WHERE agent_id = ? AND title = 'Orders'", testCaseId, organizationId, devAgentId);

        assertThat(get("/api/ticket/" + ticketId + "/lookup-test-cases", headers).at("/data/foundTestCases/0/id").asText()).isEqualTo(testCaseId);
        post("/api/ticket/" + ticketId + "/change-links", Map.of("ticketId", ticketId, "selectedTestCaseIdsForAdding", List.of(testCaseId)), headers);
        JsonNode lookedUp = get("/api/ticket/" + ticketId + "/lookup-test-cases", headers).get("data");
        assertThat(lookedUp.at("/linkedTestCases/0/id").asText()).isEqualTo(testCaseId);
        // Once linked, the case shows in linkedTestCases and no longer in foundTestCases.
        assertThat(lookedUp.get("foundTestCases")).isEmpty();

        // a run of the ticket's test suite whose message is not received yet
        String runId = UUID.randomUUID().toString();
        String testRunId = UUID.randomUUID().toString();
        // The run takes its testing_template_id from the ticket row, which ties it to the ticket's
        // test suite; now() gives it the current time as its date.
        jdbcTemplate.update("INSERT INTO testing_template_run (id, organization_id, testing_template_id, run_date) SELECT ?, ?, testing_template_id, now() FROM ticket WHERE id = ?",
            runId, organizationId, ticketId);
        jdbcTemplate.update("INSERT INTO test_run (id, organization_id, test_case_id, testing_template_run_id, status) VALUES (?, ?, ?, ?, 'UNFINISHED')",
            testRunId, organizationId, testCaseId, runId);
        // This single NOT_RECEIVED result is what makes notReceivedMessagesCount equal 1 below.
        jdbcTemplate.update("INSERT INTO test_run_result (id, organization_id, test_run_id, result_status) VALUES (?, ?, ?, 'NOT_RECEIVED')",
            UUID.randomUUID().toString(), organizationId, testRunId);
        JsonNode lastRun = get("/api/ticket/" + ticketId, headers).at("/data/lastTestingTemplateRun");
        assertThat(lastRun.get("id").asText()).isEqualTo(runId);
        assertThat(lastRun.at("/testRuns/0/id").asText()).isEqualTo(testRunId);
        assertThat(lastRun.at("/testRuns/0/notReceivedMessagesCount").asInt()).isEqualTo(1);
    }

    /** Tickets created at the same time in one organization each get a technical id of their own. */
    @Test
    void givesTicketsCreatedAtTheSameTimeTechnicalIdsOfTheirOwn() throws Exception {
        HttpHeaders headers = signIn(createUser());
        headers.setContentType(MediaType.APPLICATION_JSON);
        String landscapeId = createPiLandscape(headers);
        // Four threads create four tickets at once with the same headers, name and landscape, so
        // the technical id is the only thing that can tell them apart.
        ExecutorService executor = Executors.newFixedThreadPool(4);
        List<Future<String>> tickets = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            tickets.add(executor.submit(() -> createTicket(headers, "Orders fix", landscapeId, List.of(), null)));
        }
        for (Future<String> ticket : tickets) {
            // get rethrows any failed creation wrapped in an ExecutionException, which fails the
            // test before the ids are counted.
            ticket.get();
        }
        executor.shutdown();

        // The query counts every ticket of the organization, so this expects no other tickets
        // there. hasSize(4) shows each creation stored a row, and doesNotHaveDuplicates checks the
        // ids.
        assertThat(jdbcTemplate.queryForList("SELECT technical_ticket_id FROM ticket WHERE organization_id = ?", String.class, organizationId))
            .hasSize(4).doesNotHaveDuplicates();
    }

    /**
     * The iFlow goes from the development tenant to the test tenant and on to production; the copy
     * imported into the test tenant takes the place that the composite landscape keeps for it.
     */
    @Test
    void transportsAnIFlowOnFromTheTestTenantToProduction() throws Exception {
        HttpHeaders headers = signIn(createUser());
        String devAgentId = registerAndSynchronizeTheStandInTenant(headers, Map.of());
        JsonNode landscapes = createCompositeLandscape(headers, devAgentId);
        // The QA agent is the one that createCompositeLandscape registered with system id "QA".
        String qaAgentId = jdbcTemplate.queryForObject("SELECT id FROM agent WHERE organization_id = ? AND system_id = 'QA'", String.class, organizationId);
        // The first ticket moves the DEV agent's Orders iFlow over the DEV to QA landscape; the id
        // of its transport is kept for the next hop.
        String qaTransportId = transport(headers, landscapes.get(0), createTicket(headers, "Orders to QA", landscapes.at("/0/id").asText(), List.of(iFlowOf(devAgentId)), null));

        // The second ticket names the QA agent's Orders object and passes qaTransportId as its
        // transportId.
        transport(headers, landscapes.get(1), createTicket(headers, "Orders to PRD", landscapes.at("/1/id").asText(), List.of(iFlowOf(qaAgentId)), qaTransportId));
        // The bundle must arrive in the PRD tenant folder under the Sales package and the Orders
        // artifact.
        assertThat(Path.of(System.getProperty("irt.stub.systems-dir"), "prd23.example/packages/Sales/artifacts/Orders/content.zip")).exists();
    }

    /** The composite landscape DEV to QA to PRD, the given agent being DEV. */
    private JsonNode createCompositeLandscape(HttpHeaders headers, String devAgentId) throws Exception {
        // QA and PRD agents are registered anew on each call; tenant creates their folders before
        // registration.
        String qaAgentId = registerAgent(headers, "QA", tenant("qa23.example"), Map.of());
        String prdAgentId = registerAgent(headers, "PRD", tenant("prd23.example"), Map.of());
        // The composite id and the landscape names include organizationId, so they differ for each
        // organization the base class provides.
        return post("/api/landscapes/composite", Map.of("newCompositeLandscapeId", "SALES-" + organizationId, "platform", "CPI", "createBinaryLandscapeRequests", List.of(
            Map.of("name", "DEV to QA " + organizationId, "platform", "CPI", "sourceAgentId", devAgentId, "sourceItemDescription", "DEV",
                "targetAgentId", qaAgentId, "targetItemDescription", "QA", "parameterMappingRules", Map.of()),
            Map.of("name", "QA to PRD " + organizationId, "platform", "CPI", "sourceAgentId", qaAgentId, "sourceItemDescription", "QA",
                "targetAgentId", prdAgentId, "targetItemDescription", "PRD", "parameterMappingRules", Map.of()))), headers).at("/data/landscapes");
    }

    private String tenant(String host) throws Exception {
        // Each host folder gets a tenant.json whose iflMapHost is the host plus "-iflmap"; the
        // host is returned unchanged so it can be passed straight to registerAgent.
        Files.createDirectories(Path.of(System.getProperty("irt.stub.systems-dir"), host));
        Files.writeString(Path.of(System.getProperty("irt.stub.systems-dir"), host, "tenant.json"), "{\"iflMapHost\": \"" + host + "-iflmap\"}");
        return host;
    }

    private String iFlowOf(String agentId) {
        // Picks the agent's current Orders version: the one with no next version that is not
        // deleted. queryForObject throws when there is not exactly one such row.
        return jdbcTemplate.queryForObject("SELECT id FROM tracked_object WHERE agent_id = ? AND name = 'Orders' AND next_version_id IS NULL AND NOT deleted", String.class, agentId);
    }

    private String createTicket(HttpHeaders headers, String name, String landscapeId, List<String> trackedObjectIds, String transportId) throws Exception {
        // The fixed fields are copied into a HashMap because a Map.of map cannot be changed;
        // transportId is added only when one is given.
        Map<String, Object> request = new HashMap<>(Map.of("name", name, "ticketType", "DEVELOPMENT", "mainLandscapeId", landscapeId,
            "targetLandscapeId", landscapeId, "cttProObjectIds", trackedObjectIds));
        if (transportId != null) {
            request.put("transportId", transportId);
        }
        return post("/api/ticket", request, headers).at("/data/id").asText();
    }

    /** Starts the ticket's transport and imports it into the landscape's target system. */
    private String transport(HttpHeaders headers, JsonNode landscape, String ticketId) throws Exception {
        // Starting returns only a request id in /data. The id of the created transport is read
        // from the awaited result.
        String startRequestId = post("/api/ticket/start-transports-for-tickets", Map.of("ticketIds", List.of(ticketId)), headers).at("/data").asText();
        String transportId = awaitFinished("/api/ticket/start-transport-for-tickets/result/" + startRequestId, headers).at("/createdTransportIds/0").asText();
        // landscapeItems index 1 is taken as the landscape's target item, which matches the
        // target-after-source order sent by createCompositeLandscape.
        String importRequestId = post("/api/transport/" + transportId + "/import?targetLandscapeItemId=" + landscape.at("/landscapeItems/1/id").asText(), null, headers)
            .at("/data").asText();
        JsonNode imported = awaitFinished("/api/transport/process/" + importRequestId, headers);
        // The import counts as clean only if both errorMessage and warningMessage are JSON null;
        // on failure the progress logs show up as the assertion's description.
        assertThat(imported.get("errorMessage").isNull() && imported.get("warningMessage").isNull()).as(imported.get("progressLogs").toString()).isTrue();
        return transportId;
    }

    /**
     * Names are added in the order of the JSON array, so containsExactly can check the sort order.
     */
    private static List<String> names(JsonNode tickets) {
        List<String> names = new ArrayList<>();
        tickets.forEach(ticket -> names.add(ticket.get("name").asText()));
        return names;
    }
}

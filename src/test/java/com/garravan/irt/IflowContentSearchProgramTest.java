/*
 * Checks the generated iFlow search content. One test writes two iFlows, Orders and Invoices, into
 * a Finance package and synchronizes with enableIFlowSearchContent. It downloads each iFlow's
 * generated text and then drives the embedding batch services by hand until the embeddings
 * complete, after which text queries rank the expected iFlow first. The other test checks that
 * message flows are described by their step names. download retries the endpoint until it answers
 * 2xx.
 */
package com.garravan.irt;

import com.fasterxml.jackson.databind.JsonNode;
import com.garravan.irt.service.iflowsearchcontent.application.IflowEmbeddingCreationBatchService;
import com.garravan.irt.service.iflowsearchcontent.application.IflowEmbeddingPollBatchService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

import static org.assertj.core.api.Assertions.assertThat;

class IflowContentSearchProgramTest extends ProgramTest {

    /**
     * Called directly inside the await loop, so each attempt moves embedding creation and polling
     * forward.
     */
    @Autowired
    private IflowEmbeddingCreationBatchService iflowEmbeddingCreationBatchService;

    @Autowired
    private IflowEmbeddingPollBatchService iflowEmbeddingPollBatchService;

    @Test
    void findsEachIFlowByItsParticipantsAndAdapters() throws Exception {
        HttpHeaders headers = signIn(createUser());
        Path tenant = Path.of(System.getProperty("irt.stub.systems-dir"), "search-dev.example");
        // Each archive takes the iflw resource of the same name, so Orders and Invoices differ in
        // participants and adapters.
        for (String iFlow : List.of("Orders", "Invoices")) {
            Path artifact = Files.createDirectories(tenant.resolve("packages/Finance/artifacts/" + iFlow));
            Files.writeString(artifact.resolve("artifact.json"), "{\"type\": \"INTEGRATION_FLOW\", \"displayedName\": \"" + iFlow + "\", \"version\": \"1.0.0\"}");
            try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(artifact.resolve("content.zip")))) {
                zip.putNextEntry(new ZipEntry("src/main/resources/scenarioflows/integrationflow/" + iFlow + ".iflw"));
                zip.write(Files.readAllBytes(Path.of("src/test/resources/iflow/" + iFlow + ".iflw")));
            }
        }
        // Written after the loop, because createDirectories there already made the tenant and
        // packages/Finance folders.
        Files.writeString(tenant.resolve("tenant.json"), "{\"iflMapHost\": \"search-iflmap.example\"}");
        Files.writeString(tenant.resolve("packages/Finance/package.json"), "{\"displayedName\": \"Finance\", \"shortDescription\": \"\", \"vendor\": \"Garravan\", \"version\": \"1.0.0\"}");
        // A random UUID serves as the license id here, in place of an id derived from the
        // organization.
        jdbcTemplate.update("INSERT INTO irt_license (id, organization_id) VALUES (?, ?)", UUID.randomUUID().toString(), organizationId);
        headers.setContentType(MediaType.APPLICATION_JSON);
        String agentId = registerAgent(headers, "SEARCH", "search-dev.example", Map.of("enableIFlowSearchContent", true));
        synchronize(agentId, Map.of("registryTypes", List.of("CLOUD_INTEGRATION"), "trackedObjectTypes", List.of("PACKAGE", "CPI_IFLOW")), headers);

        // Content is generated after the synchronization, each from its own iFlow.
        assertThat(download(agentId, "Orders", headers)).contains("participant-name:Shop", "participant-name:Backend", "the HTTPS adapter", "the HTTP adapter")
            .doesNotContain("Accounting");
        // Each doesNotContain checks for a participant of the other iFlow, which shows that
        // content is generated per iFlow and not mixed.
        assertThat(download(agentId, "Invoices", headers)).contains("participant-name:Accounting", "participant-name:InvoiceArchive", "the SFTP adapter", "the Mail adapter")
            .doesNotContain("Shop");

        // Each attempt creates batches, polls them and counts this agent's COMPLETED embedding
        // rows; waiting ends only when the count is exactly 4.
        await(() -> {
            iflowEmbeddingCreationBatchService.createIflowEmbeddingCreationBatches();
            iflowEmbeddingPollBatchService.pollIflowEmbeddingCreationBatches();
            return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM iflow_search_content_embedding WHERE agent_id = ? AND status = 'COMPLETED'",
                Long.class, agentId) == 4;
        });
        // /data/0 is the top hit of at most five results, because search sends limit 5.
        assertThat(search(agentId, "sftp accounting invoices", headers).at("/data/0/name").asText()).isEqualTo("Invoices");
        assertThat(search(agentId, "https shop orders", headers).at("/data/0/name").asText()).isEqualTo("Orders");
    }

    @Test
    void describesTheMessageFlowsOfAnIFlowByItsStepNames() throws Exception {
        HttpHeaders headers = signIn(createUser());
        // Only the Orders iFlow of that tenant is checked, for "connects <source> to <target>"
        // phrases built from step and participant names.
        String agentId = registerAndSynchronizeTheStandInTenant(headers, Map.of("enableIFlowSearchContent", true));

        assertThat(download(agentId, "Orders", headers)).contains("connects Shop to Start", "connects Send to Backend");
    }

    private String download(String agentId, String iFlow, HttpHeaders headers) throws Exception {
        // Picks the group of one tracked object with that name for the agent; LIMIT 1 keeps
        // queryForObject from failing when several rows share the name.
        String groupId = jdbcTemplate.queryForObject("SELECT group_id FROM tracked_object WHERE agent_id = ? AND name = ? LIMIT 1", String.class, agentId, iFlow);
        String url = "/api/iflow-content/agents/" + agentId + "/groups/" + groupId + "/download";
        // A one-element array holds the response because the lambda can only capture effectively
        // final variables; each attempt overwrites it, so the body returned is from the 2xx
        // response that ended the wait.
        ResponseEntity<String>[] response = new ResponseEntity[1];
        await(() -> (response[0] = restTemplate.exchange(url, HttpMethod.GET, new HttpEntity<>(headers), String.class)).getStatusCode().is2xxSuccessful());
        return response[0].getBody();
    }

    private JsonNode search(String agentId, String query, HttpHeaders headers) throws Exception {
        // Posts the query with limit 5 and returns the parsed response, whose data array holds the
        // ranked iFlows.
        return post("/api/iflow-content/agents/" + agentId + "/search", Map.of("query", query, "limit", 5), headers);
    }
}

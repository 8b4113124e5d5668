package com.garravan.irt;

import com.fasterxml.jackson.databind.JsonNode;
import com.garravan.irt.common.dto.request.CttObjectSearchRequest;
import com.garravan.irt.common.dto.request.TrackedObjectFilterRequest;
import com.garravan.irt.service.report.CsvReportService;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Change tracking of a stand-in tenant as a user works with it: every artifact kind is tracked,
 * the filters of /last and /search narrow what comes back, the CSV export lists the objects, and
 * a shared resource update reaches the iFlow bundle on the tenant.
 */
class ChangeTrackingProgramTest extends ProgramTest {

    private static final String IFLOW = "src/main/resources/scenarioflows/integrationflow/%s.iflw";
    private static final String SCRIPT = "src/main/resources/script/%s.groovy";

    @Autowired
    private CsvReportService csvReportService;

    @Test
    void everyArtifactKindIsTrackedAndTheFiltersNarrowBrowseSearchAndExport() throws Exception {
        HttpHeaders headers = signIn(createUser());
        Path tenant = tenant("browse20.example");
        artifact(tenant, "Sales", "Orders", "INTEGRATION_FLOW", Map.of(IFLOW.formatted("Orders"), iflow("/orders"), SCRIPT.formatted("enrich"), "enrich()"));
        artifact(tenant, "Sales", "Scripts", "SCRIPT_COLLECTION", Map.of(SCRIPT.formatted("util"), "util()"));
        artifact(tenant, "Finance", "Invoices", "INTEGRATION_FLOW", Map.of(IFLOW.formatted("Invoices"), iflow("/invoices-endpoint")));
        String agentId = registerAgent(headers, "BROWSE20", "browse20.example", Map.of());
        synchronize(agentId, headers);

        assertThat(names(post("/api/ctt/agent/" + agentId + "/last", search(filter(null, "finance"), null), headers)))
            .containsExactlyInAnyOrder("Finance", "Invoices");
        assertThat(names(post("/api/ctt/agent/" + agentId + "/last", search(filter("orders", null), null), headers)))
            .containsExactlyInAnyOrder("Orders", "Orders|enrich.groovy");
        assertThat(names(post("/api/ctt/agent/" + agentId + "/search", search(new TrackedObjectFilterRequest(), "invoices-endpoint"), headers)))
            .containsExactly("Invoices");

        // A new iFlow is synchronized with its own resources; those of the other iFlows stay.
        artifact(tenant, "Sales", "Returns", "INTEGRATION_FLOW", Map.of(IFLOW.formatted("Returns"), iflow("/returns"), SCRIPT.formatted("returns"), "returns()"));
        synchronize(agentId, headers);
        assertThat(jdbcTemplate.queryForList("SELECT object_type || ' ' || name FROM tracked_object WHERE agent_id = ? AND NOT deleted", String.class, agentId))
            .containsExactlyInAnyOrder("PACKAGE Sales", "PACKAGE Finance", "CPI_IFLOW Orders", "CPI_IFLOW Invoices", "CPI_IFLOW Returns",
                "SCRIPT Orders|enrich.groovy", "SCRIPT Returns|returns.groovy", "SCRIPT_COLLECTION Scripts", "SCRIPT Scripts|util.groovy");

        CttObjectSearchRequest export = search(new TrackedObjectFilterRequest(), null);
        export.setAgentId(agentId);
        assertThat(new String(csvReportService.exportTrackedObjects(export, organizationId), StandardCharsets.UTF_8))
            .contains("Returns", "Invoices", "Scripts", "Orders|enrich.groovy");
    }

    @Test
    void aSharedResourceUpdateReachesTheIFlowBundleOnTheTenant() throws Exception {
        HttpHeaders headers = signIn(createUser());
        Path tenant = tenant("shared20.example");
        artifact(tenant, "Sales", "Orders", "INTEGRATION_FLOW", Map.of(IFLOW.formatted("Orders"), iflow("/orders"), SCRIPT.formatted("enrich"), "enrich()"));
        String agentId = registerAgent(headers, "SHARED20", "shared20.example", Map.of());
        synchronize(agentId, headers);
        String iFlowId = jdbcTemplate.queryForObject("SELECT id FROM tracked_object WHERE agent_id = ? AND name = 'Orders'", String.class, agentId);
        String resourceId = jdbcTemplate.queryForObject("SELECT id FROM tracked_object WHERE agent_id = ? AND name = 'Orders|enrich.groovy'", String.class, agentId);
        post("/api/ctt/agent/" + agentId + "/create-or-add-shared-resource",
            Map.of("integrationFlowId", iFlowId, "resourceId", resourceId, "createNewResource", true, "newResourceName", "enrich-shared.groovy"), headers);
        String sharedResourceId = jdbcTemplate.queryForObject("SELECT id FROM tracked_object WHERE agent_id = ? AND object_type = 'SHARED_SCRIPT'", String.class, agentId);

        // Changed on the tenant; the update writes the shared content back into the bundle.
        artifact(tenant, "Sales", "Orders", "INTEGRATION_FLOW", Map.of(IFLOW.formatted("Orders"), iflow("/orders"), SCRIPT.formatted("enrich"), "changed()"));
        String requestId = post("/api/ctt/agent/" + agentId + "/update-shared-resource",
            Map.of("sharedResourceId", sharedResourceId, "integrationFlowIds", List.of(iFlowId)), headers).get("data").asText();
        JsonNode result = awaitFinished("/api/ctt/agent/" + agentId + "/update-shared-resource/result/" + requestId, headers);
        assertThat(result.get("failed").asBoolean()).as(result.path("errorMessage").asText()).isFalse();
        assertThat(entry(Files.readAllBytes(tenant.resolve("packages/Sales/artifacts/Orders/content.zip")), SCRIPT.formatted("enrich"))).isEqualTo("enrich()");
    }

    private Path tenant(String host) throws Exception {
        Path tenant = Path.of(System.getProperty("irt.stub.systems-dir"), host);
        Files.createDirectories(tenant);
        Files.writeString(tenant.resolve("tenant.json"), "{\"iflMapHost\": \"" + host + "-iflmap\"}");
        // The run looks the stored licence up and has the (replaced) licence service check it.
        jdbcTemplate.update("INSERT INTO irt_license (id, organization_id) VALUES (?, ?)", UUID.randomUUID().toString(), organizationId);
        return tenant;
    }

    private static void artifact(Path tenant, String packageId, String id, String type, Map<String, String> files) throws Exception {
        Path folder = Files.createDirectories(tenant.resolve("packages/" + packageId + "/artifacts/" + id));
        Files.writeString(folder.resolve("../../package.json"), "{\"displayedName\": \"" + packageId + "\", \"version\": \"1.0.0\"}");
        Files.writeString(folder.resolve("artifact.json"), "{\"type\": \"" + type + "\", \"displayedName\": \"" + id + "\", \"version\": \"1.0.0\"}");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(folder.resolve("content.zip")))) {
            for (Map.Entry<String, String> file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private static String iflow(String urlPath) throws Exception {
        return Files.readString(Path.of("src/test/resources/iflow/Orders.iflw")).replace("/orders", urlPath);
    }

    private void synchronize(String agentId, HttpHeaders headers) throws Exception {
        headers.setContentType(MediaType.APPLICATION_JSON);
        String resultUrl = "/api/ctt/agent/" + agentId + "/sync/" + post("/api/ctt/agent/" + agentId + "/sync",
            Map.of("registryTypes", List.of("CLOUD_INTEGRATION"), "trackedObjectTypes", List.of("PACKAGE", "CPI_IFLOW", "SCRIPT_COLLECTION")), headers)
            .at("/data/synchronizationResultId").asText();
        JsonNode result = awaitFinished(resultUrl, headers, "synchronizationFinished");
        assertThat(result.get("synchronizationFailed").asBoolean()).as(result.path("errorMessage").asText()).isFalse();
    }

    private static TrackedObjectFilterRequest filter(String name, String swcName) {
        TrackedObjectFilterRequest filter = new TrackedObjectFilterRequest();
        filter.setName(name);
        filter.setSwcName(swcName);
        return filter;
    }

    private static CttObjectSearchRequest search(TrackedObjectFilterRequest filter, String payloadQuery) {
        CttObjectSearchRequest request = new CttObjectSearchRequest();
        request.setCountOfObjectsOnPage(20);
        request.setLastOnly(true);
        request.setSearchQuery(payloadQuery);
        request.setSearchInPayloads(payloadQuery != null);
        request.setTrackedObjectsRequest(filter);
        return request;
    }

    private static List<String> names(JsonNode response) {
        List<String> names = new ArrayList<>();
        response.at("/data/trackedObjects").forEach(trackedObject -> names.add(trackedObject.get("name").asText()));
        return names;
    }

    private static String entry(byte[] zipped, String name) throws Exception {
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(zipped))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                if (entry.getName().equals(name)) {
                    return new String(zip.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }
}

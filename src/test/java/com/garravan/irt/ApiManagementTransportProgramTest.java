/*
 * Runs transports of API Management objects end to end through the REST API. Each test writes
 * content files under the folder named by the irt.stub.systems-dir property and registers a
 * development and a test agent whose hosts name folders there. It then builds a one-pair composite
 * landscape, transports an object and checks the file that appears in the test system's folder.
 * registerAndSynchronizeApiManagement creates and synchronizes each agent, after the licence row
 * is inserted.
 */
package com.garravan.irt;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

import static org.assertj.core.api.Assertions.assertThat;

class ApiManagementTransportProgramTest extends ProgramTest {

    /**
     * An API proxy goes from one API Management system to another through a ticket's transport;
     * the target gets the target endpoint value that the landscape's replacement rule gives it,
     * and the rollback removes the proxy again.
     */
    @Test
    void importsAnApiProxyWithTheTargetSystemsEndpointAndRollsItBack() throws Exception {
        HttpHeaders headers = signIn(createUser());
        headers.setContentType(MediaType.APPLICATION_JSON);
        Path systems = Path.of(System.getProperty("irt.stub.systems-dir"));
        // The zipped proxy holds only the target endpoint, whose URL contains dev-backend, the DEV
        // value of the replacement rule set up below.
        Path devProxies = Files.createDirectories(systems.resolve("apim-dev.example/apimanagement/apiproxies"));
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(devProxies.resolve("Orders.zip")))) {
            zip.putNextEntry(new ZipEntry("TargetEndpoint/default.xml"));
            zip.write("<TargetEndpoint name=\"default\"><Properties><Property name=\"url\">https://dev-backend.example/orders</Property></Properties></TargetEndpoint>".getBytes());
        }
        jdbcTemplate.update("INSERT INTO irt_license (id, organization_id) VALUES (?, ?)", UUID.randomUUID().toString(), organizationId);
        String devAgentId = registerAndSynchronizeApiManagement(headers, "APIDEV", "apim-dev.example");
        String qaAgentId = registerAndSynchronizeApiManagement(headers, "APIQA", "apim-qa.example");

        JsonNode landscape = post("/api/landscapes/composite", Map.of("newCompositeLandscapeId", "APIM-" + organizationId, "platform", "API_MANAGEMENT",
            "createBinaryLandscapeRequests", List.of(Map.of("name", "APIM " + organizationId, "platform", "API_MANAGEMENT", "sourceAgentId", devAgentId,
                "sourceItemDescription", "DEV", "targetAgentId", qaAgentId, "targetItemDescription", "QA", "parameterMappingRules", Map.of(),
                "replacementRules", List.of(Map.of("name", "backend", "landscapeItemIdToValue", Map.of("DEV", "dev-backend", "QA", "qa-backend"))))
            )), headers).at("/data/landscapes/0");
        // queryForObject needs exactly one row, so the development system must hold just the
        // Orders proxy.
        String proxyId = jdbcTemplate.queryForObject("SELECT id FROM tracked_object WHERE agent_id = ? AND object_type = 'API_PROXY'", String.class, devAgentId);
        String transportId = transportAndImport(headers, landscape, proxyId);
        // Landscape item 1 is the side the import writes into, the QA folder checked below; this
        // URL is reused for the rollback.
        String importUrl = "/api/transport/" + transportId + "/import?targetLandscapeItemId=" + landscape.at("/landscapeItems/1/id").asText();
        Path qaProxy = systems.resolve("apim-qa.example/apimanagement/apiproxies/Orders.zip");
        try (ZipFile zip = new ZipFile(qaProxy.toFile())) {
            assertThat(new String(zip.getInputStream(zip.getEntry("TargetEndpoint/default.xml")).readAllBytes())).contains("https://qa-backend.example/orders");
        }
        // Only the target-side items are checked; containsOnly also fails if there are none.
        assertThat(jdbcTemplate.queryForList("SELECT status FROM transport_item WHERE transport_id = ? AND NOT source_transport_item", String.class, transportId))
            .containsOnly("IMPORTED_SUCCESSFULLY");

        // The URL already has a query, so rollback=true is appended with "&"; the returned process
        // id is then awaited until the process finishes.
        JsonNode rolledBack = awaitFinished("/api/transport/process/" + post(importUrl + "&rollback=true", null, headers).at("/data").asText(), headers);
        // A failed rollback shows its progress logs as the assertion's description.
        assertThat(rolledBack.get("errorMessage").isNull()).as(rolledBack.get("progressLogs").toString()).isTrue();
        assertThat(qaProxy).doesNotExist();
    }

    /**
     * A key value map made on the development system after its landscape was created takes its
     * place across the landscape on the next synchronization, so a ticket takes it to the test
     * system.
     */
    @Test
    void importsAKeyValueMapMadeAfterItsLandscapeWasCreated() throws Exception {
        HttpHeaders headers = signIn(createUser());
        headers.setContentType(MediaType.APPLICATION_JSON);
        Path systems = Path.of(System.getProperty("irt.stub.systems-dir"));
        jdbcTemplate.update("INSERT INTO irt_license (id, organization_id) VALUES (?, ?)", UUID.randomUUID().toString(), organizationId);
        // These hosts differ from the first test's, so each test works on its own folders under
        // the systems directory.
        String devAgentId = registerAndSynchronizeApiManagement(headers, "APIDEV", "apim-maps-dev.example");
        String qaAgentId = registerAndSynchronizeApiManagement(headers, "APIQA", "apim-maps-qa.example");
        JsonNode landscape = post("/api/landscapes/composite", Map.of("newCompositeLandscapeId", "APIM-" + organizationId, "platform", "API_MANAGEMENT",
            "createBinaryLandscapeRequests", List.of(Map.of("name", "APIM " + organizationId, "platform", "API_MANAGEMENT", "sourceAgentId", devAgentId,
                "sourceItemDescription", "DEV", "targetAgentId", qaAgentId, "targetItemDescription", "QA", "parameterMappingRules", Map.of()))), headers)
            .at("/data/landscapes/0");

        // The map file is written only after the landscape exists. The development agent is then
        // synchronized again so the map becomes a tracked object named Settings, without the .json
        // suffix.
        Path devMaps = Files.createDirectories(systems.resolve("apim-maps-dev.example/apimanagement/keyvaluemaps"));
        Files.writeString(devMaps.resolve("Settings.json"), "{\"currency\": \"EUR\"}");
        synchronize(devAgentId, Map.of("registryTypes", List.of("API_MANAGEMENT"), "trackedObjectTypes", List.of("API_PROXY", "KEY_VALUE_MAP")), headers);
        transportAndImport(headers, landscape, jdbcTemplate.queryForObject("SELECT id FROM tracked_object WHERE agent_id = ? AND name = 'Settings'", String.class, devAgentId));

        // The imported map keeps its value on the test system.
        assertThat(systems.resolve("apim-maps-qa.example/apimanagement/keyvaluemaps/Settings.json")).content().contains("EUR");
    }

    /**
     * The agent is posted through the REST API and its id read back by system id, which must be
     * unique in the organization for queryForObject to return one row.
     */
    private String registerAndSynchronizeApiManagement(HttpHeaders headers, String systemId, String host) throws Exception {
        restTemplate.postForEntity("/api/agents", new HttpEntity<>(Map.of("systemId", systemId, "platform", "API_MANAGEMENT", "protocol", "https",
            "host", host, "port", 443, "username", "user", "password", "secret", "additionalData", "{}"), headers), String.class);
        String agentId = jdbcTemplate.queryForObject("SELECT id FROM agent WHERE organization_id = ? AND system_id = ?", String.class, organizationId, systemId);
        synchronize(agentId, Map.of("registryTypes", List.of("API_MANAGEMENT"), "trackedObjectTypes", List.of("API_PROXY", "KEY_VALUE_MAP")), headers);
        return agentId;
    }
}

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
        String proxyId = jdbcTemplate.queryForObject("SELECT id FROM tracked_object WHERE agent_id = ? AND object_type = 'API_PROXY'", String.class, devAgentId);
        String ticketId = post("/api/ticket", Map.of("name", "Orders API to QA", "ticketType", "DEVELOPMENT", "mainLandscapeId", landscape.get("id").asText(),
            "targetLandscapeId", landscape.get("id").asText(), "cttProObjectIds", List.of(proxyId)), headers).at("/data/id").asText();
        String startRequestId = post("/api/ticket/start-transports-for-tickets", Map.of("ticketIds", List.of(ticketId)), headers).at("/data").asText();
        String transportId = awaitFinished("/api/ticket/start-transport-for-tickets/result/" + startRequestId, headers).at("/createdTransportIds/0").asText();

        String importUrl = "/api/transport/" + transportId + "/import?targetLandscapeItemId=" + landscape.at("/landscapeItems/1/id").asText();
        JsonNode imported = awaitFinished("/api/transport/process/" + post(importUrl, null, headers).at("/data").asText(), headers);
        assertThat(imported.get("errorMessage").isNull() && imported.get("warningMessage").isNull()).as(imported.get("progressLogs").toString()).isTrue();
        Path qaProxy = systems.resolve("apim-qa.example/apimanagement/apiproxies/Orders.zip");
        try (ZipFile zip = new ZipFile(qaProxy.toFile())) {
            assertThat(new String(zip.getInputStream(zip.getEntry("TargetEndpoint/default.xml")).readAllBytes())).contains("https://qa-backend.example/orders");
        }
        assertThat(jdbcTemplate.queryForList("SELECT status FROM transport_item WHERE transport_id = ? AND NOT source_transport_item", String.class, transportId))
            .containsOnly("IMPORTED_SUCCESSFULLY");

        JsonNode rolledBack = awaitFinished("/api/transport/process/" + post(importUrl + "&rollback=true", null, headers).at("/data").asText(), headers);
        assertThat(rolledBack.get("errorMessage").isNull()).as(rolledBack.get("progressLogs").toString()).isTrue();
        assertThat(qaProxy).doesNotExist();
    }

    private String registerAndSynchronizeApiManagement(HttpHeaders headers, String systemId, String host) throws Exception {
        restTemplate.postForEntity("/api/agents", new HttpEntity<>(Map.of("systemId", systemId, "platform", "API_MANAGEMENT", "protocol", "https",
            "host", host, "port", 443, "username", "user", "password", "secret", "additionalData", "{}"), headers), String.class);
        String agentId = jdbcTemplate.queryForObject("SELECT id FROM agent WHERE organization_id = ? AND system_id = ?", String.class, organizationId, systemId);
        String resultUrl = "/api/ctt/agent/" + agentId + "/sync/" + post("/api/ctt/agent/" + agentId + "/sync",
            Map.of("registryTypes", List.of("API_MANAGEMENT"), "trackedObjectTypes", List.of("API_PROXY", "KEY_VALUE_MAP")), headers)
            .at("/data/synchronizationResultId").asText();
        awaitFinished(resultUrl, headers, "synchronizationFinished");
        return agentId;
    }
}

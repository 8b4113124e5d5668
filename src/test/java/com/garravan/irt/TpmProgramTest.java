/*
 * Runs three Trading Partner Management scenarios against the shared running program. Each test
 * signs in with a licence row and builds tenant folders under the systems directory via tpmTenant.
 * It then registers CPI agents with B2B settings and drives one of three flows through the REST
 * API. The first re-synchronizes after a file edit. The second transports an agreement and its
 * partner, imports them and rolls back. The third starts a partner deletion and an agreement
 * activation and checks who may read their results. Checks rely on API responses, tracked_object
 * rows and files appearing in the target tenant folder.
 */
package com.garravan.irt;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Trading Partner Management on stand-in tenants: objects synchronized again after a change in TPM,
 * an agreement with its trading partner transported into a second tenant's TPM, and the results of
 * partner and agreement processes kept to their organization.
 */
class TpmProgramTest extends ProgramTest {

    /**
     * registerAgent serializes these flags into the agent's additionalData.
     */
    private static final Map<String, Object> B2B_AGENT = Map.of("integrationSuite", true, "enableB2b", true, "enableB2bFunctions", true);

    @Test
    void aPartnerRenamedInTpmShowsAfterTheNextSynchronization() throws Exception {
        HttpHeaders headers = signInWithLicence();
        Path tpm = tpmTenant("tpm-resync.example", true);
        String agentId = registerAgent(headers, "TPMRESYNC", "tpm-resync.example", B2B_AGENT);
        synchronizeTpm(agentId, headers);

        // The partner file was copied from src/test/resources/tpm; replacing its name text gives
        // the second synchronization changed content to pick up.
        Path partner = tpm.resolve("TradingPartner/tp1.json");
        Files.writeString(partner, Files.readString(partner).replace("Partner One", "Partner Uno"));
        synchronizeTpm(agentId, headers);

        // Reads the first business entity, which works because tp1 is the partner whose name is
        // checked.
        assertThat(get("/api/business-entities/agent/" + agentId + "/partner-profiles", headers).at("/data/businessEntities/0/name").asText())
            .isEqualTo("Partner Uno");
        // Expects two tp1 rows with a payload, one from each synchronization, since the content
        // differed between them.
        assertThat(jdbcTemplate.queryForObject("SELECT count(*) FROM tracked_object WHERE agent_id = ? AND name = 'tp1' AND payload_id IS NOT NULL",
            Integer.class, agentId)).isEqualTo(2);
    }

    /**
     * A landscape that transports locked versions builds the agreements' archive when the transport
     * is made; the import puts the agreement and its partner into the target TPM.
     */
    @Test
    void transportsAnAgreementWithItsPartnerIntoTheTargetTpm() throws Exception {
        HttpHeaders headers = signInWithLicence();
        tpmTenant("tpm-dev.example", true);
        // The target starts empty (withObjects false), so files found there later can only have
        // come from the import.
        Path targetTpm = tpmTenant("tpm-qa.example", false);
        String devAgentId = registerAgent(headers, "TPMDEV", "tpm-dev.example", B2B_AGENT);
        String qaAgentId = registerAgent(headers, "TPMQA", "tpm-qa.example", B2B_AGENT);
        synchronizeTpm(devAgentId, headers);

        // The composite landscape wraps one binary landscape from DEV to QA using the
        // LOCKED_VERSION workflow; /data/landscapes/0 selects that binary landscape.
        JsonNode landscape = post("/api/landscapes/composite", Map.of("newCompositeLandscapeId", "B2B-" + organizationId, "platform", "CPI",
            "transportWorkflow", "LOCKED_VERSION", "createBinaryLandscapeRequests", List.of(Map.of("name", "TPM DEV to QA " + organizationId,
                "platform", "CPI", "sourceAgentId", devAgentId, "sourceItemDescription", "DEV", "targetAgentId", qaAgentId,
                "targetItemDescription", "QA", "parameterMappingRules", Map.of()))), headers).at("/data/landscapes/0");
        // Both the agreement ag1 and its partner tp1 go on the ticket.
        List<String> objectIds = jdbcTemplate.queryForList("SELECT id FROM tracked_object WHERE agent_id = ? AND name IN ('ag1', 'tp1')",
            String.class, devAgentId);
        String ticketId = post("/api/ticket", Map.of("name", "Agreement to QA", "ticketType", "DEVELOPMENT", "mainLandscapeId", landscape.get("id").asText(),
            "targetLandscapeId", landscape.get("id").asText(), "cttProObjectIds", objectIds), headers).at("/data/id").asText();
        String startRequestId = post("/api/ticket/start-transports-for-tickets", Map.of("ticketIds", List.of(ticketId)), headers).at("/data").asText();
        JsonNode started = awaitFinished("/api/ticket/start-transport-for-tickets/result/" + startRequestId, headers);
        // Checks the start result on its own, because the agreement archive is built at this
        // point.
        assertThat(started.get("errorMessage").isNull()).as(started.get("errorMessage").asText()).isTrue();

        String importUrl = "/api/transport/" + started.at("/createdTransportIds/0").asText() + "/import?targetLandscapeItemId="
            + landscape.at("/landscapeItems/1/id").asText();
        JsonNode imported = awaitFinished("/api/transport/process/" + post(importUrl, null, headers).at("/data").asText(), headers);
        assertThat(imported.get("errorMessage").isNull() && imported.get("warningMessage").isNull()).as(imported.get("progressLogs").toString()).isTrue();
        // Both objects must appear under the target tenant's tpm folder in their type folders.
        assertThat(targetTpm.resolve("TradingPartnerAgreementV2/ag1.json")).exists();
        assertThat(targetTpm.resolve("TradingPartner/tp1.json")).exists();

        // Rollback reuses the import URL with rollback=true, and only its errorMessage is checked.
        JsonNode rolledBack = awaitFinished("/api/transport/process/" + post(importUrl + "&rollback=true", null, headers).at("/data").asText(), headers);
        assertThat(rolledBack.get("errorMessage").isNull()).as(rolledBack.get("progressLogs").toString()).isTrue();
    }

    /**
     * A partner deletion and an agreement activation are started; their results are shown to the
     * organization that started them, not to another one nor to a user without a configurator role.
     */
    @Test
    void aBusinessEntityOrAgreementProcessResultIsShownOnlyToItsOrganizationsConfigurators() throws Exception {
        HttpHeaders headers = signInWithLicence();
        tpmTenant("tpm-results.example", true);
        String agentId = registerAgent(headers, "TPMRESULTS", "tpm-results.example", B2B_AGENT);
        // DELETE with a body needs exchange. The status is not asserted; the process id is read
        // from "data".
        String deletionId = new ObjectMapper().readTree(restTemplate.exchange("/api/business-entities", HttpMethod.DELETE,
            new HttpEntity<>(Map.of("agentId", agentId, "partnerProfileIds", List.of("tp1")), headers), String.class).getBody()).get("data").asText();
        String activationId = post("/api/agreements/activate", Map.of("agentId", agentId, "agreementIds", List.of("ag1"), "agreementAction", "ACTIVATE"),
            headers).get("data").asText();
        // Both results must report the organization that started them.
        List<String> resultUrls = List.of("/api/business-entities/result/" + deletionId, "/api/agreements/result/" + activationId);
        for (String resultUrl : resultUrls) {
            assertThat(get(resultUrl, headers).at("/data/organizationId").asText()).isEqualTo(organizationId);
        }

        String viewer = createUser();
        // The viewer stays in this organization but loses every role, including IRT_ADMIN.
        jdbcTemplate.update("DELETE FROM user_role WHERE user_id = (SELECT id FROM irt_user WHERE email = ?)", viewer);
        // The first user is an admin in a new random organization that createUser inserts; the
        // second is the role-less viewer. Both must get a non-2xx status for each result.
        for (HttpHeaders otherUser : List.of(signIn(createUser(UUID.randomUUID().toString())), signIn(viewer))) {
            for (String resultUrl : resultUrls) {
                ResponseEntity<String> refused = restTemplate.exchange(resultUrl, HttpMethod.GET, new HttpEntity<>(otherUser), String.class);
                assertThat(refused.getStatusCode().is2xxSuccessful()).as(refused.getBody()).isFalse();
            }
        }
    }

    /**
     * Signs in a fresh admin, sets a JSON content type, and inserts a licence row holding only an
     * id and the organization, as registerTheStandInTenant does.
     */
    private HttpHeaders signInWithLicence() throws Exception {
        HttpHeaders headers = signIn(createUser());
        headers.setContentType(MediaType.APPLICATION_JSON);
        jdbcTemplate.update("INSERT INTO irt_license (id, organization_id) VALUES (?, ?)", UUID.randomUUID().toString(), organizationId);
        return headers;
    }

    // A stand-in tenant, with the TPM objects of src/test/resources/tpm when withObjects is set.
    private static Path tpmTenant(String host, boolean withObjects) throws Exception {
        // The systems directory is read from the property at call time, like
        // registerTheStandInTenant.
        Path tenant = Path.of(System.getProperty("irt.stub.systems-dir"), host);
        Files.createDirectories(tenant.resolve("tpm"));
        // The iflMapHost is the host plus "-iflmap", for example tpm-qa.example-iflmap.
        Files.writeString(tenant.resolve("tenant.json"), "{\"iflMapHost\": \"" + host + "-iflmap\"}");
        Path objects = Path.of("src/test/resources/tpm");
        try (Stream<Path> files = Files.walk(objects)) {
            // When withObjects is false the walk still runs but copies nothing. Directories are
            // filtered out and recreated per file below.
            for (Path file : files.filter(file -> withObjects && Files.isRegularFile(file)).toList()) {
                // For example src/test/resources/tpm/TradingPartner/tp1.json lands at
                // <host>/tpm/TradingPartner/tp1.json. Files.copy without options throws if the
                // target exists, so each host name serves one test per systems folder.
                Path target = tenant.resolve("tpm").resolve(objects.relativize(file).toString());
                Files.createDirectories(target.getParent());
                Files.copy(file, target);
            }
        }
        // Tests resolve paths such as TradingPartner/tp1.json against this tpm folder.
        return tenant.resolve("tpm");
    }

    private void synchronizeTpm(String agentId, HttpHeaders headers) throws Exception {
        // Only the CLOUD_TPM registry is synchronized, with no trackedObjectTypes given.
        synchronize(agentId, Map.of("registryTypes", List.of("CLOUD_TPM")), headers);
    }
}

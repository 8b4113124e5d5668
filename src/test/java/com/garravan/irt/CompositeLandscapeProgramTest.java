/*
 * Runs end-to-end program tests against composite landscapes over the REST API and the database.
 * Each test signs in a new user, registers a development tenant agent and creates a composite
 * landscape whose single binary landscape leads to a QA agent backed by a directory of the stub
 * systems. The tests then check that an iFlow synchronized later can be transported and imported.
 * They also check that composite updates change settings and, when forced, rebuild tags and name
 * mappings, and that saved transport configurations accumulate as versions.
 */
package com.garravan.irt;

import com.fasterxml.jackson.databind.JsonNode;
import com.garravan.irt.common.model.transport.CpiIflowTransportConfigurationData;
import com.garravan.irt.devops.transport.transportconfiguration.TransportConfigurationServiceLocator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

import static org.assertj.core.api.Assertions.assertThat;

class CompositeLandscapeProgramTest extends ProgramTest {

    @Autowired
    private TransportConfigurationServiceLocator transportConfigurationServiceLocator;

    /**
     * The development tenant's iFlow is first synchronized after its composite landscape was
     * created; it takes its place across the branch then, so a ticket takes it and its transport
     * is imported into the test tenant.
     */
    @Test
    void transportsAnIFlowMadeAfterItsLandscapeWasCreated() throws Exception {
        HttpHeaders headers = signIn(createUser());
        String devAgentId = registerTheStandInTenant(headers, Map.of());
        JsonNode landscape = createCompositeLandscape(headers, devAgentId, "composite-qa.example");
        // Synchronization happens only after the landscape exists, which is the situation this
        // test covers.
        synchronize(devAgentId, Map.of("registryTypes", List.of("CLOUD_INTEGRATION"), "trackedObjectTypes", List.of("PACKAGE", "CPI_IFLOW")), headers);

        String iFlowId = jdbcTemplate.queryForObject("SELECT id FROM tracked_object WHERE agent_id = ? AND name = 'Orders' AND NOT deleted", String.class, devAgentId);
        // The iFlow is looked up by name on the development agent, excluding deleted rows, before
        // it is transported.
        transportAndImport(headers, landscape, iFlowId);

        // The import writes the artifact under the QA host's directory of the stub systems, so the
        // file's presence shows the transport arrived.
        assertThat(Path.of(System.getProperty("irt.stub.systems-dir"), "composite-qa.example/packages/Sales/artifacts/Orders/content.zip")).exists();
    }

    /**
     * An update names every landscape of the composite; it changes their settings and, forcibly
     * reconfigured, replaces the technical tags and name mappings by new ones.
     */
    @Test
    void updatesACompositeLandscapeAndRebuildsItsTechnicalTags() throws Exception {
        HttpHeaders headers = signIn(createUser());
        String devAgentId = registerAndSynchronizeTheStandInTenant(headers, Map.of());
        String landscapeId = createCompositeLandscape(headers, devAgentId, "composite-qa.example").get("id").asText();
        // Matches the composite id that createCompositeLandscape builds from the same prefix and
        // organization.
        String compositeId = "SALES-" + organizationId;
        List<String> tagIds = jdbcTemplate.queryForList("SELECT tag_id FROM landscape_item WHERE landscape_id = ? ORDER BY order_num", String.class, landscapeId);

        // An update listing a landscape that does not belong to the composite is refused with an
        // error body instead of being applied.
        ResponseEntity<String> refused = restTemplate.exchange("/api/landscapes/composite", HttpMethod.PUT, new HttpEntity<>(Map.of("compositeLandscapeId", compositeId,
            "updateBinaryLandscapeRequests", List.of(Map.of("landscapeId", "another landscape"))), headers), String.class);
        assertThat(refused.getBody()).contains("do not match the landscapes of composite landscape");

        Map<String, Object> update = Map.of("landscapeId", landscapeId, "enableReplication", true);
        restTemplate.put("/api/landscapes/composite", new HttpEntity<>(Map.of("compositeLandscapeId", compositeId, "updateBinaryLandscapeRequests", List.of(update)), headers));
        assertThat(jdbcTemplate.queryForObject("SELECT enable_replication FROM landscape WHERE id = ?", Boolean.class, landscapeId)).isTrue();
        // A plain update changes the setting but leaves the items' tags untouched, in the same
        // item order.
        assertThat(jdbcTemplate.queryForList("SELECT tag_id FROM landscape_item WHERE landscape_id = ? ORDER BY order_num", String.class, landscapeId)).isEqualTo(tagIds);

        // The same update with reconfigureForcibly replaces the tags.
        restTemplate.put("/api/landscapes/composite", new HttpEntity<>(Map.of("compositeLandscapeId", compositeId, "reconfigureForcibly", true,
            "updateBinaryLandscapeRequests", List.of(update)), headers));
        List<String> newTagIds = jdbcTemplate.queryForList("SELECT tag_id FROM landscape_item WHERE landscape_id = ? ORDER BY order_num", String.class, landscapeId);
        assertThat(newTagIds).doesNotContainAnyElementsOf(tagIds);
        // Only the new tags remain for the organization, so the old ones were removed rather than
        // kept alongside.
        assertThat(jdbcTemplate.queryForList("SELECT id FROM tag WHERE organization_id = ?", String.class, organizationId)).containsExactlyInAnyOrderElementsOf(newTagIds);
        // The Orders object's group is linked only to the first item's new tag.
        assertThat(jdbcTemplate.queryForList("SELECT DISTINCT tag_id FROM tag_to_tracked_object_group_link l JOIN tracked_object o ON o.group_id = l.tracked_object_group_id"
            + " WHERE o.agent_id = ? AND o.name = 'Orders'", String.class, devAgentId)).containsExactly(newTagIds.get(0));
        // Two name mappings for Orders exist after the rebuild.
        assertThat(jdbcTemplate.queryForObject("SELECT count(*) FROM tracked_object_name_mapping WHERE organization_id = ? AND object_name = 'Orders'",
            Integer.class, organizationId)).isEqualTo(2);
    }

    /**
     * Each save of an iFlow's transport configuration on the landscape becomes its latest version;
     * the earlier one stays, with its comment and user.
     */
    @Test
    void aSavedTransportConfigurationBecomesTheLatestVersionAndKeepsTheEarlierOne() throws Exception {
        HttpHeaders headers = signIn(createUser());
        String devAgentId = registerAndSynchronizeTheStandInTenant(headers, Map.of());
        String landscapeId = createCompositeLandscape(headers, devAgentId, "composite-qa.example").get("id").asText();
        String iFlowId = jdbcTemplate.queryForObject("SELECT id FROM tracked_object WHERE agent_id = ? AND name = 'Orders' AND NOT deleted", String.class, devAgentId);

        // Validation is skipped and secret encryption is off, so the empty data is stored as
        // given.
        transportConfigurationServiceLocator.saveTransportConfiguration(landscapeId, iFlowId, new CpiIflowTransportConfigurationData(), "First values",
            true, false, organizationId, "Admin");
        CpiIflowTransportConfigurationData denied = new CpiIflowTransportConfigurationData();
        denied.setTransportDenied(true);
        transportConfigurationServiceLocator.saveTransportConfiguration(landscapeId, iFlowId, denied, "Denied", true, false, organizationId, "Admin");

        // Ordered by creation date, so index 0 is the first save and index 1 the second.
        List<String> versions = jdbcTemplate.queryForList("SELECT additional_data FROM transport_configuration WHERE landscape_id = ? ORDER BY creation_date",
            String.class, landscapeId);
        assertThat(versions).hasSize(2);
        assertThat(versions.get(0)).contains("\"comment\":\"First values\"", "\"createdBy\":\"Admin\"");
        assertThat(versions.get(1)).contains("\"transportDenied\":true", "\"comment\":\"Denied\"");
    }

    private JsonNode createCompositeLandscape(HttpHeaders headers, String devAgentId, String qaHost) throws Exception {
        // The QA tenant exists for the stub only as a directory with a tenant.json naming its
        // iFlow map host.
        Path qaTenant = Files.createDirectories(Path.of(System.getProperty("irt.stub.systems-dir"), qaHost));
        Files.writeString(qaTenant.resolve("tenant.json"), "{\"iflMapHost\": \"" + qaHost + "\"}");
        String qaAgentId = registerAgent(headers, "QA", qaHost, Map.of());
        // The JSON pointer selects the first binary landscape of the created composite from the
        // response body.
        return post("/api/landscapes/composite", Map.of("newCompositeLandscapeId", "SALES-" + organizationId, "platform", "CPI",
            "createBinaryLandscapeRequests", List.of(Map.of("name", "DEV to QA " + organizationId, "platform", "CPI", "sourceAgentId", devAgentId,
                "sourceItemDescription", "DEV", "targetAgentId", qaAgentId, "targetItemDescription", "QA", "parameterMappingRules", Map.of()))), headers)
            .at("/data/landscapes/0");
    }
}

/*
 * Drives change tracking through the REST API, the CSV and duplicate services, and direct database
 * inserts. Cloud tests build a tenant folder with tenant(), fill it with packages and zipped
 * artifacts through artifact(), register an agent and call the local synchronize() for Cloud
 * Integration types. The PI test writes property and XML files with piObject() and inserts its
 * agent row itself. search(), filter() and names() build the /last and /search requests and read
 * names from their answers. Rewriting a file with artifact() and synchronizing again is how a test
 * changes a tenant.
 */
package com.garravan.irt;

import com.fasterxml.jackson.databind.JsonNode;
import com.garravan.irt.changetracking.TrackedObjectsDuplicationResolverService;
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

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Change tracking of stand-in systems as a user works with them: every artifact kind is tracked,
 * the filters of /last and /search narrow what comes back, the CSV export lists the objects, a
 * shared resource update reaches the iFlow bundle on the tenant, and a PI system's Repository is
 * read with its transports and the SAP objects its objects use.
 */
class ChangeTrackingProgramTest extends ProgramTest {

    /**
     * Zip entry paths inside an artifact's content.zip; %s takes the iFlow or script name, as in
     * IFLOW.formatted("Orders").
     */
    private static final String IFLOW = "src/main/resources/scenarioflows/integrationflow/%s.iflw";
    private static final String SCRIPT = "src/main/resources/script/%s.groovy";

    /**
     * Both services are called directly rather than through REST.
     */
    @Autowired
    private CsvReportService csvReportService;

    @Autowired
    private TrackedObjectsDuplicationResolverService duplicationResolverService;

    @Test
    void everyArtifactKindIsTrackedAndTheFiltersNarrowBrowseSearchAndExport() throws Exception {
        HttpHeaders headers = signIn(createUser());
        Path tenant = tenant("browse20.example");
        // Orders carries a script of its own, tracked as "Orders|enrich.groovy": resources are
        // named after their iFlow with a "|" between.
        artifact(tenant, "Sales", "Orders", "INTEGRATION_FLOW", Map.of(IFLOW.formatted("Orders"), iflow("/orders"), SCRIPT.formatted("enrich"), "enrich()"));
        artifact(tenant, "Sales", "Scripts", "SCRIPT_COLLECTION", Map.of(SCRIPT.formatted("util"), "util()"));
        // Only this iFlow's XML contains /invoices-endpoint, which the payload search below relies
        // on.
        artifact(tenant, "Finance", "Invoices", "INTEGRATION_FLOW", Map.of(IFLOW.formatted("Invoices"), iflow("/invoices-endpoint")));
        // The partner folder Shop with cert.json gives one binary parameter, whose contentType
        // must survive into additional_data.
        Files.createDirectories(tenant.resolve("partner-directory/binary-parameters/Shop"));
        Files.writeString(tenant.resolve("partner-directory/binary-parameters/Shop/cert.json"), "{\"id\": \"cert\", \"pid\": \"Shop\", \"value\": \"Y2VydA==\", \"contentType\": \"crt\"}");
        String agentId = registerAgent(headers, "BROWSE20", "browse20.example", Map.of());
        synchronize(agentId, headers);
        assertThat(jdbcTemplate.queryForObject("SELECT additional_data FROM tracked_object WHERE agent_id = ? AND object_type = 'BINARY_PARAMETER'", String.class, agentId))
            .contains("\"contentType\":\"crt\"");

        // The software component filter "finance" matches the package Finance despite the case,
        // and brings back the package and its iFlow.
        assertThat(names(post("/api/ctt/agent/" + agentId + "/last", search(filter(null, "finance"), null), headers)))
            .containsExactlyInAnyOrder("Finance", "Invoices");
        // The name filter "orders" also matches the script named after its iFlow.
        assertThat(names(post("/api/ctt/agent/" + agentId + "/last", search(filter("orders", null), null), headers)))
            .containsExactlyInAnyOrder("Orders", "Orders|enrich.groovy");
        // An empty filter with a payload query searches file contents, so only Invoices matches.
        assertThat(names(post("/api/ctt/agent/" + agentId + "/search", search(new TrackedObjectFilterRequest(), "invoices-endpoint"), headers)))
            .containsExactly("Invoices");

        // A new iFlow is synchronized with its own resources; those of the other iFlows stay.
        artifact(tenant, "Sales", "Returns", "INTEGRATION_FLOW", Map.of(IFLOW.formatted("Returns"), iflow("/returns"), SCRIPT.formatted("returns"), "returns()"));
        synchronize(agentId, headers);
        // Only current versions count here: not deleted and with no next version. The expected
        // list has no binary parameter, so it is expected under another registry type. The
        // collection's script appears as "Scripts|util.groovy".
        assertThat(jdbcTemplate.queryForList("SELECT object_type || ' ' || name FROM tracked_object WHERE agent_id = ? AND registry_type = 'CLOUD_INTEGRATION' AND NOT deleted AND next_version_id IS NULL",
            String.class, agentId))
            .containsExactlyInAnyOrder("PACKAGE Sales", "PACKAGE Finance", "CPI_IFLOW Orders", "CPI_IFLOW Invoices", "CPI_IFLOW Returns",
                "SCRIPT Orders|enrich.groovy", "SCRIPT Returns|returns.groovy", "SCRIPT_COLLECTION Scripts", "SCRIPT Scripts|util.groovy");

        // The export uses no filter and no payload query, with the agent set on the request
        // itself.
        CttObjectSearchRequest export = search(new TrackedObjectFilterRequest(), null);
        export.setAgentId(agentId);
        assertThat(new String(csvReportService.exportTrackedObjects(export, organizationId), StandardCharsets.UTF_8))
            .contains("Returns", "Invoices", "Scripts", "Orders|enrich.groovy");
    }

    @Test
    void aPayloadSearchPastTheLastPageGivesAnEmptyPage() throws Exception {
        HttpHeaders headers = signIn(createUser());
        Path tenant = tenant("page20.example");
        artifact(tenant, "Sales", "Orders", "INTEGRATION_FLOW", Map.of(IFLOW.formatted("Orders"), iflow("/orders-endpoint")));
        String agentId = registerAgent(headers, "PAGE20", "page20.example", Map.of());
        synchronize(agentId, headers);

        // With a single match and 20 per page, page 2 lies past the end whether pages count from 0
        // or 1.
        CttObjectSearchRequest secondPage = search(new TrackedObjectFilterRequest(), "orders-endpoint");
        secondPage.setCurrentPage(2);
        JsonNode response = post("/api/ctt/agent/" + agentId + "/search", secondPage, headers);
        assertThat(names(response)).isEmpty();
        // The total still counts the one match though the page is empty.
        assertThat(response.at("/data/totalCountOfObjects").asInt()).isEqualTo(1);
    }

    @Test
    void aTicketOnTwoOlderDuplicatesIsMovedOnceToTheKeptObject() {
        createUser();
        String agentId = UUID.randomUUID().toString();
        jdbcTemplate.update("INSERT INTO agent (id, organization_id, platform, system_id, protocol, host, port) VALUES (?, ?, 'PRO', 'DUP20', 'http', '127.0.0.1', 50000)",
            agentId, organizationId);
        List<String> ids = new ArrayList<>();
        // Three copies of one channel, each in its own group and created 0, 1 and 2 days ago, so
        // ids.get(0) is the newest.
        for (int daysAgo = 0; daysAgo < 3; daysAgo++) {
            ids.add(UUID.randomUUID().toString());
            jdbcTemplate.update("INSERT INTO tracked_object (id, agent_id, group_id, registry_type, name, external_id, external_id_and_swc_id, object_type, "
                + "creation_date, deleted, organization_id, revision) VALUES (?, ?, ?, 'INTEGRATION_DIRECTORY', '|BS_SHOP|CC_Dup', 'dup', 'dup', 'CHANNEL', "
                + "now() - make_interval(days => ?), false, ?, 1)", ids.get(daysAgo), agentId, UUID.randomUUID().toString(), daysAgo, organizationId);
        }
        String ticketId = UUID.randomUUID().toString();
        // The ticket is linked to both older copies, indexes 1 and 2; only link rows are inserted,
        // no ticket row.
        for (String olderId : ids.subList(1, 3)) {
            jdbcTemplate.update("INSERT INTO ticket_to_tracked_object_link (id, ticket_id, tracked_object_id, attached) VALUES (?, ?, ?, true)",
                UUID.randomUUID().toString(), ticketId, olderId);
        }

        // After merging, exactly one link must point at the newest copy, not one per removed
        // duplicate.
        duplicationResolverService.resolveDuplicates(organizationId, false);
        assertThat(jdbcTemplate.queryForObject("SELECT COUNT(*) FROM ticket_to_tracked_object_link WHERE ticket_id = ? AND tracked_object_id = ?",
            Integer.class, ticketId, ids.get(0))).isEqualTo(1);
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
        // A new shared script named enrich-shared.groovy is made from the iFlow's own enrich
        // script, and its id is read back by its type SHARED_SCRIPT.
        post("/api/ctt/agent/" + agentId + "/create-or-add-shared-resource",
            Map.of("integrationFlowId", iFlowId, "resourceId", resourceId, "createNewResource", true, "newResourceName", "enrich-shared.groovy"), headers);
        String sharedResourceId = jdbcTemplate.queryForObject("SELECT id FROM tracked_object WHERE agent_id = ? AND object_type = 'SHARED_SCRIPT'", String.class, agentId);

        // Changed on the tenant; the update writes the shared content back into the bundle.
        artifact(tenant, "Sales", "Orders", "INTEGRATION_FLOW", Map.of(IFLOW.formatted("Orders"), iflow("/orders"), SCRIPT.formatted("enrich"), "changed()"));
        // The update runs as a request whose id is polled through the result endpoint by
        // awaitFinished.
        String requestId = post("/api/ctt/agent/" + agentId + "/update-shared-resource",
            Map.of("sharedResourceId", sharedResourceId, "integrationFlowIds", List.of(iFlowId)), headers).get("data").asText();
        JsonNode result = awaitFinished("/api/ctt/agent/" + agentId + "/update-shared-resource/result/" + requestId, headers);
        assertThat(result.get("failed").asBoolean()).as(result.path("errorMessage").asText()).isFalse();
        // The bundle's script is expected back at enrich(), the shared content, in place of the
        // tenant's changed().
        assertThat(entry(Files.readAllBytes(tenant.resolve("packages/Sales/artifacts/Orders/content.zip")), SCRIPT.formatted("enrich"))).isEqualTo("enrich()");
    }

    @Test
    void aPiSynchronizationReadsEveryTypeWithTransportsFollowsUsedSapObjectsAndMergesDirectoryDuplicates() throws Exception {
        HttpHeaders headers = signIn(createUser());
        // Dashless UUIDs give component ids unique to this run within the standInData folder.
        String app = UUID.randomUUID().toString().replace("-", "");
        String sap = UUID.randomUUID().toString().replace("-", "");
        String channelId = UUID.randomUUID().toString().replace("-", "");
        piObject("rep/workspace/" + app, "objectId=" + app + "\nNAME=APP_" + app + ", 1.0 of acme.com", null);
        piObject("rep/workspace/" + sap, "objectId=" + sap + "\nNAME=SAP_" + sap + ", 7.50 of sap.com", null);
        // The mapping in the APP component refers to message type ExchangeLog in the other
        // component. The synchronization is expected to track that type through the on-demand flag
        // set on the agent below.
        piObject("rep/XI_TRAFO/" + app, "key=mm-" + app + "\nversion=1\nswcGuid=" + app + "\nNAME=MM_Order\nNAMESPACE=urn:acme\nSWCV=APP, 1.0 of acme.com",
            "<xiObj xmlns=\"urn:sap-com:xi\"><idInfo><vc swcGuid=\"" + app + "\"/><key typeID=\"XI_TRAFO\"><elem>MM_Order</elem><elem>urn:acme</elem></key></idInfo>"
                + "<content><ref><vc swcGuid=\"" + sap + "\"/><key typeID=\"ifmmessage\"><elem>ExchangeLog</elem><elem>urn:sap</elem></key></ref></content></xiObj>");
        piObject("rep/ifmmessage/" + sap, "key=mt-" + sap + "\nversion=1\nswcGuid=" + sap + "\nNAME=ExchangeLog\nNAMESPACE=urn:sap\nSWCV=SAP_BASIS, 7.50 of sap.com", "<xiObj/>");
        // One Directory channel, whose objectId is what external_id_and_swc_id must equal after
        // the merge.
        piObject("dir/Channel/" + channelId, "objectId=" + channelId + "\nversion=1\nNAME=|BS_SHOP|CC_Out", "<Channel/>");
        // A file transport of the Repository that holds the message mapping.
        Path transport = Files.createDirectories(standInData.resolve("pi/transports/" + app));
        // The transport lists the mapping by its key mm-<app>, version 1 and component id; the
        // link assertion below expects these to resolve to MM_Order.
        Files.writeString(transport.resolve("transport.json"), "{\"registry\": \"rep\", \"transportType\": \"FILE\", \"name\": \"TR_" + app + "\", "
            + "\"objects\": [{\"type\": \"XI_TRAFO\", \"objectId\": \"mm-" + app + "\", \"versionId\": \"1\", \"swcId\": \"" + app + "\"}]}");
        String agentId = UUID.randomUUID().toString();
        // The port is parsed from the text after the last colon of standInUrl, so that URL must
        // end in its port number or parseInt throws.
        jdbcTemplate.update("INSERT INTO agent (id, organization_id, platform, system_id, protocol, host, port, additional_data) VALUES (?, ?, 'PRO', 'PI20', 'http', ?, ?, ?)",
            agentId, organizationId, "127.0.0.1", Integer.parseInt(standInUrl.substring(standInUrl.lastIndexOf(':') + 1)), "{\"synchronizeUsedSapRepositoryObjectsOnDemand\": true}");
        jdbcTemplate.update("INSERT INTO irt_license (id, organization_id) VALUES (?, ?)", UUID.randomUUID().toString(), organizationId);

        // Failures are collected per object type with their message, so a failing assertion names
        // every failed type.
        JsonNode result = synchronize(agentId, Map.of("registryTypes", List.of("REPOSITORY", "INTEGRATION_DIRECTORY")), headers);
        List<String> failedTypes = new ArrayList<>();
        result.get("objectsInfo").forEach(item -> {
            if (item.path("synchronizationFailed").asBoolean()) {
                failedTypes.add(item.path("objectType").asText() + ": " + item.path("errorMessage").asText());
            }
        });
        assertThat(failedTypes).isEmpty();
        // ExchangeLog is the only message type written, reached only through the mapping's
        // reference.
        assertThat(jdbcTemplate.queryForList("SELECT name FROM tracked_object WHERE agent_id = ? AND object_type = 'MESSAGE_TYPE'", String.class, agentId))
            .containsExactly("ExchangeLog");
        assertThat(jdbcTemplate.queryForList("SELECT c.name FROM tracked_object p JOIN tracked_object_link l ON l.parent_id = p.id JOIN tracked_object c ON c.id = l.child_id "
            + "WHERE p.agent_id = ? AND p.object_type = 'ESR_FILE_TRANSPORT' AND p.name = ?", String.class, agentId, "TR_" + app))
            .containsExactly("MM_Order");

        // The same Directory object stored in a second group, without software component: merged into the newest.
        jdbcTemplate.update("INSERT INTO tracked_object (id, agent_id, group_id, registry_type, name, external_id, external_id_and_swc_id, object_type, "
            + "creation_date, deleted, organization_id, revision) SELECT ?, agent_id, ?, registry_type, name, external_id, external_id_and_swc_id, object_type, "
            + "creation_date - interval '1 day', deleted, organization_id, revision FROM tracked_object WHERE agent_id = ? AND object_type = 'CHANNEL'",
            UUID.randomUUID().toString(), UUID.randomUUID().toString(), agentId);
        duplicationResolverService.resolveDuplicates(organizationId, false);
        // One channel row must remain, whose external_id_and_swc_id is the plain channel id.
        assertThat(jdbcTemplate.queryForList("SELECT external_id_and_swc_id FROM tracked_object WHERE agent_id = ? AND object_type = 'CHANNEL'", String.class, agentId))
            .containsExactly(channelId);
    }

    /**
     * Writes pi/<path>.properties with a final newline, and pi/<path>.xml beside it only when xml
     * is given; folders are created as needed.
     */
    private static void piObject(String path, String properties, String xml) throws Exception {
        Path file = standInData.resolve("pi/" + path + ".properties");
        Files.createDirectories(file.getParent());
        Files.writeString(file, properties + "\n");
        if (xml != null) {
            Files.writeString(standInData.resolve("pi/" + path + ".xml"), xml);
        }
    }

    /**
     * Creates the tenant folder and its tenant.json; each call also adds a licence row.
     */
    private Path tenant(String host) throws Exception {
        Path tenant = Path.of(System.getProperty("irt.stub.systems-dir"), host);
        Files.createDirectories(tenant);
        Files.writeString(tenant.resolve("tenant.json"), "{\"iflMapHost\": \"" + host + "-iflmap\"}");
        // The run looks the stored licence up and has the (replaced) licence service check it.
        jdbcTemplate.update("INSERT INTO irt_license (id, organization_id) VALUES (?, ?)", UUID.randomUUID().toString(), organizationId);
        return tenant;
    }

    /**
     * package.json lands two levels up, at packages/<package>/package.json, and is rewritten on
     * every call for that package. content.zip is replaced whole, so calling again with new files
     * is how a test changes the artifact.
     */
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

    /**
     * Every "/orders" in the template is replaced, so iflow("/orders") returns it unchanged.
     */
    private static String iflow(String urlPath) throws Exception {
        return Files.readString(Path.of("src/test/resources/iflow/Orders.iflw")).replace("/orders", urlPath);
    }

    /**
     * Synchronizes the Cloud Integration registry for packages, iFlows, script collections and
     * binary parameters.
     */
    private void synchronize(String agentId, HttpHeaders headers) throws Exception {
        synchronize(agentId, Map.of("registryTypes", List.of("CLOUD_INTEGRATION"), "trackedObjectTypes", List.of("PACKAGE", "CPI_IFLOW", "SCRIPT_COLLECTION", "BINARY_PARAMETER")), headers);
    }

    private static TrackedObjectFilterRequest filter(String name, String swcName) {
        TrackedObjectFilterRequest filter = new TrackedObjectFilterRequest();
        filter.setName(name);
        filter.setSwcName(swcName);
        return filter;
    }

    /**
     * Asks for 20 per page and latest versions only; payload search is switched on only when a
     * query is given.
     */
    private static CttObjectSearchRequest search(TrackedObjectFilterRequest filter, String payloadQuery) {
        CttObjectSearchRequest request = new CttObjectSearchRequest();
        request.setCountOfObjectsOnPage(20);
        request.setLastOnly(true);
        request.setSearchQuery(payloadQuery);
        request.setSearchInPayloads(payloadQuery != null);
        request.setTrackedObjectsRequest(filter);
        return request;
    }

    /**
     * A missing /data/trackedObjects gives an empty list, not an error.
     */
    private static List<String> names(JsonNode response) {
        List<String> names = new ArrayList<>();
        response.at("/data/trackedObjects").forEach(trackedObject -> names.add(trackedObject.get("name").asText()));
        return names;
    }

    /**
     * Returns the first entry with exactly that name, or null when none matches, which makes an
     * isEqualTo check fail.
     */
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

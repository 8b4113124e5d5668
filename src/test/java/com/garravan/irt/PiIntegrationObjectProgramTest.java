/*
 * Runs the program against PI objects written as files under standInData and checks what it makes
 * of them after a registration and synchronization done through the REST API. Each test signs in a
 * new user, writes the same channel, ICO and function library files, registers a PI agent and
 * synchronizes it. The tests then check reads, a channel change, a migration into a tenant
 * directory and a function list through the API, SQL and the written files. The helpers must run
 * in the order files, registration, synchronization.
 */
package com.garravan.irt;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * A PI/PO agent on the HTTP stand-in server with two integrated configurations, registered with
 * default settings and synchronized: the reads of its integration objects, the channel changes of
 * a scenario update and the migration of its ICOs into a Cloud Integration stand-in tenant.
 */
class PiIntegrationObjectProgramTest extends ProgramTest {

    // Names of this test's PI objects, apart from those other tests put on the shared stand-in.
    private final String suffix = organizationId.substring(0, 8);

    /**
     * The Orders ICO, from BS_Shop to BS_Erp, is read from several endpoints; test cases and a
     * test configuration are then attached to it in SQL so that its counts and the cleanup on
     * delete can be checked.
     */
    @Test
    void anIcoShowsItsReceiversChannelsCountsAndLosesItsConfigurationsWhenDeleted() throws Exception {
        HttpHeaders headers = signIn(createUser());
        String agentId = registerAndSynchronizePiAgent(headers);
        String icoId = integrationObjectId(agentId, "Orders");

        assertThat(get("/api/integration-object/" + icoId + "/receivers", headers).at("/data/0/component").asText()).isEqualTo("BS_Erp" + suffix);
        assertThat(get("/api/integration-object/agent-objects", headers).findValuesAsText("id")).contains(icoId);
        String report = restTemplate.postForObject("/api/integration-object/pi-module-management-report",
            new HttpEntity<>(Map.of("agentId", agentId), headers), String.class);
        // Each report row starts with the channel key, for example |BS_Shop<suffix>|SOAP_Sender,
        // followed by the direction and adapter type that writeChannel puts into the XML.
        assertThat(report).contains("|BS_Shop" + suffix + "|SOAP_Sender;SENDER;SOAP;").contains("|BS_Erp" + suffix + "|SOAP_Receiver;RECEIVER;SOAP;");

        // The test case refers to the ICO both through agent_object_id and through the link table,
        // and both counts checked below are expected to be 1.
        jdbcTemplate.update("INSERT INTO test_case (id, organization_id, agent_object_id) VALUES (?, ?, ?)", "tc-" + suffix, organizationId, icoId);
        jdbcTemplate.update("INSERT INTO test_case_to_test_object_link (test_case_id, test_object_id) VALUES (?, ?)", "tc-" + suffix, icoId);
        jdbcTemplate.update("INSERT INTO test_configuration (id, configuration) VALUES (?, '{}')", "conf-" + suffix);
        jdbcTemplate.update("UPDATE integration_object SET test_configuration_id = ? WHERE id = ?", "conf-" + suffix, icoId);
        JsonNode ico = get("/api/integration-object/" + icoId, headers).get("data");
        assertThat(ico.get("agentTestCasesCount").asInt()).isEqualTo(1);
        assertThat(ico.get("linkedTestCasesCount").asInt()).isEqualTo(1);

        // Deleting the ICO is expected to remove the test configuration it references, which the
        // count of zero confirms.
        restTemplate.exchange("/api/integration-object", HttpMethod.DELETE, new HttpEntity<>(List.of(icoId), headers), String.class);
        assertThat(jdbcTemplate.queryForObject("SELECT COUNT(*) FROM test_configuration WHERE id = ?", Integer.class, "conf-" + suffix)).isZero();
    }

    /**
     * Changes the receiver channel of Orders through a scenario update and reads the outcome from
     * the channel's XML file, which at first held only the ModuleProcessorExitBean step.
     */
    @Test
    void aScenarioUpdateAddsTheModuleToTheChannelAtTheIntegrationDirectory() throws Exception {
        HttpHeaders headers = signIn(createUser());
        String agentId = registerAndSynchronizePiAgent(headers);
        String channelId = jdbcTemplate.queryForObject("SELECT id FROM tracked_object WHERE agent_id = ? AND name = ?", String.class,
            agentId, "|BS_Erp" + suffix + "|SOAP_Receiver");

        String requestId = post("/api/integration-object/update-integration-scenario", List.of(Map.of("agentId", agentId,
            "integrationObjectId", integrationObjectId(agentId, "Orders"), "channelId", channelId, "operationType", "GARRAVAN_MODULE_ADDED")), headers)
            .at("/data").asText();
        // The update call returns only a request id; the result is read from its result URL
        // through awaitFinished.
        JsonNode result = awaitFinished("/api/integration-object/update-integration-scenario/result/" + requestId, headers);

        assertThat(result.get("errors")).isEmpty();
        assertThat(result.at("/appliedChanges/0").asText()).contains("Garravan module was added");
        assertThat(Files.readString(standInData.resolve("pi/dir/Channel/erp" + suffix + ".xml")))
            .contains("<ModuleName>localejbs/GarravanAgentComponent/RecordingModule</ModuleName>");
    }

    /**
     * Migrates both ICOs one after another into the Sales package of a target tenant whose files
     * are written under irt.stub.systems-dir, then checks the written iflow archive and the
     * migration overview.
     */
    @Test
    void twoSynchronizedIcosAreMigratedIntoTheTargetTenantAndLinkedToTheirPiObjects() throws Exception {
        HttpHeaders headers = signIn(createUser());
        String piAgentId = registerAndSynchronizePiAgent(headers);
        String target = "pi-target-" + suffix + ".example";
        Files.createDirectories(Path.of(System.getProperty("irt.stub.systems-dir"), target, "packages/Sales"));
        // tenant.json gives as its iflMapHost the same name that serves as the folder name and the
        // target agent's host.
        Files.writeString(Path.of(System.getProperty("irt.stub.systems-dir"), target, "tenant.json"), "{\"iflMapHost\": \"" + target + "\"}");
        Files.writeString(Path.of(System.getProperty("irt.stub.systems-dir"), target, "packages/Sales/package.json"),
            "{\"displayedName\": \"Sales\", \"shortDescription\": \"\", \"vendor\": \"Garravan\", \"version\": \"1.0.0\"}");
        String cpiAgentId = registerAgent(headers, "PITARGET", target, Map.of());
        // The PI agent is mapped to the target as a development tenant, with no production tenant.
        restTemplate.exchange("/api/migration/configuration", HttpMethod.PUT, new HttpEntity<>(Map.of("piAgentIds", List.of(piAgentId),
            "cpiDevelopmentAgentIds", List.of(cpiAgentId), "cpiProductionAgentIds", List.of()), headers), String.class);

        // Each ICO first goes through a check whose preview supplies the input of the migration; a
        // stage other than COMPLETED fails with errorMessage as the assertion description.
        for (String ico : List.of("Orders", "Customers")) {
            String checkId = post("/api/migration/check", Map.of("piIntegrationObjectId", integrationObjectId(piAgentId, ico),
                "cpiAgentId", cpiAgentId, "packageName", "Sales"), headers).at("/data").asText();
            JsonNode check = awaitFinished("/api/migration/result/" + checkId, headers);
            assertThat(check.get("stage").asText()).as(check.path("errorMessage").asText()).isEqualTo("COMPLETED");
            JsonNode preview = check.get("migrationPreview");
            // Only the first iflow preview is passed on, with its bpmnXml sent back as
            // calculatedXml.
            ObjectNode iflowData = new ObjectMapper().createObjectNode();
            iflowData.set("iflowMigrationData", preview.at("/iflowPreviews/0/iflowMigrationData"));
            iflowData.set("archiveName", preview.at("/iflowPreviews/0/archiveName"));
            iflowData.set("calculatedXml", preview.at("/iflowPreviews/0/bpmnXml"));
            String migrationId = post("/api/migration", Map.of("cpiAgentId", cpiAgentId, "packageName", "Sales",
                "archiveName", preview.get("inputDataArchiveName").asText(), "migrationOptions", preview.get("migrationOptions"),
                "iflowDataList", List.of(iflowData)), headers).at("/data").asText();
            JsonNode migration = awaitFinished("/api/migration/result/" + migrationId, headers);
            assertThat(migration.get("stage").asText()).as(migration.path("errorMessage").asText()).isEqualTo("COMPLETED");
        }

        // The ICO key |BS_Crm<suffix>|SI_Customers_Out|urn:crm|| is expected as the technical name
        // BS_Crm<suffix>_SI_Customers_Out_urn_crm, with its parts joined by underscores and the
        // colon turned into one.
        String iflow = "BS_Crm" + suffix + "_SI_Customers_Out_urn_crm";
        // The archive in the target package must contain the iflw file of that same name under the
        // scenarioflows path.
        try (ZipFile content = new ZipFile(Path.of(System.getProperty("irt.stub.systems-dir"), target, "packages/Sales/artifacts", iflow, "content.zip").toFile())) {
            assertThat(content.getEntry("src/main/resources/scenarioflows/integrationflow/" + iflow + ".iflw")).isNotNull();
        }
        List<String> migrated = new ArrayList<>();
        // Only items linked to a CPI iflow are collected, and each must carry a migration time;
        // the collected names must be exactly the two migrated ICOs, both with migratedBy Admin.
        for (JsonNode item : get("/api/migration/overview", headers).at("/data/migrationOverviewItems")) {
            if (item.hasNonNull("cpiIflow")) {
                assertThat(item.hasNonNull("migratedAt")).isTrue();
                migrated.add(item.at("/cpiIflow/technicalName").asText() + " by " + item.get("migratedBy").asText());
            }
        }
        assertThat(migrated).containsExactlyInAnyOrder(iflow + " by Admin", "BS_Shop" + suffix + "_SI_Orders_Out_urn_shop by Admin");
    }

    /**
     * The library written by writePiObjects is looked up as a tracked object named
     * FL_Dates<suffix>, as in its key and NAME properties, and formatDate comes from its Function
     * element.
     */
    @Test
    void theFunctionsOfASynchronizedFunctionLibraryAreRead() throws Exception {
        HttpHeaders headers = signIn(createUser());
        String agentId = registerAndSynchronizePiAgent(headers);
        String libraryId = jdbcTemplate.queryForObject("SELECT id FROM tracked_object WHERE agent_id = ? AND name = ?", String.class, agentId, "FL_Dates" + suffix);

        assertThat(get("/api/migration/pi-functions/" + libraryId, headers).findValuesAsText("name")).contains("formatDate");
    }

    /**
     * Finds an agent's ICO by title using a pattern such as %<suffix>|SI_Orders_Out|%, which
     * matches the key writeIco builds because the sender component ends in suffix. queryForObject
     * throws unless exactly one row matches.
     */
    private String integrationObjectId(String agentId, String interfaceName) {
        return jdbcTemplate.queryForObject("SELECT id FROM integration_object WHERE agent_id = ? AND title LIKE ?", String.class,
            agentId, "%" + suffix + "|SI_" + interfaceName + "_Out|%");
    }

    /**
     * The agent is registered as a user would, with the global staging and logging configuration
     * read from the adapter engine.
     */
    private String registerAndSynchronizePiAgent(HttpHeaders headers) throws Exception {
        // The files are written before registration, because registration reads the adapter
        // engine's configuration, as the STAGE_ALL check below shows.
        writePiObjects();
        jdbcTemplate.update("INSERT INTO irt_license (id, organization_id) VALUES (?, ?)", "l-" + suffix, organizationId);
        // This sets JSON on the caller's headers object itself, so every later request that uses
        // it also sends JSON.
        headers.setContentType(MediaType.APPLICATION_JSON);
        URI standIn = URI.create(standInUrl);
        // The agent's address is the host and port of standInUrl; the response is ignored, so the
        // new agent's id is read back by SQL.
        restTemplate.postForEntity("/api/agents", new HttpEntity<>(Map.of("systemId", "PI" + suffix, "platform", "PRO", "protocol", "http",
            "host", standIn.getHost(), "port", standIn.getPort(), "username", "user", "password", "secret",
            "additionalData", "{\"jmsPort\": 50004, \"timezone\": \"GMT+01:00\"}"), headers), String.class);
        // The organization must have exactly one agent here, otherwise queryForObject throws.
        String agentId = jdbcTemplate.queryForObject("SELECT id FROM agent WHERE organization_id = ?", String.class, organizationId);
        assertThat(jdbcTemplate.queryForObject("SELECT additional_data FROM agent WHERE id = ?", String.class, agentId)).contains("STAGE_ALL");

        // The object types match the files that writePiObjects wrote: channel and AllInOne files
        // under dir, and the function library under rep.
        synchronize(agentId, Map.of("registryTypes", List.of("INTEGRATION_DIRECTORY", "REPOSITORY"), "trackedObjectTypes", List.of("CHANNEL", "ICO", "FUNCTION_LIBRARY")), headers);
        return agentId;
    }

    private void writePiObjects() throws Exception {
        // createDirectories returns the rep folder, created together with pi, and getParent yields
        // pi for the files below.
        Path pi = Files.createDirectories(standInData.resolve("pi/rep")).getParent();
        Files.writeString(pi.resolve("rep/about.html"), "<html><body>Release 7.50</body></html>");
        // The STAGE_ALL value written here is what the registration check expects to find in the
        // agent's additional_data.
        Files.writeString(pi.resolve("systemProperties.properties"), "messaging.staging.configuration=STAGE_ALL\nmessaging.logging.configuration=LOG_ALL\n");
        writeChannel("shop", "BS_Shop", "SOAP_Sender", "SENDER");
        writeChannel("erp", "BS_Erp", "SOAP_Receiver", "RECEIVER");
        writeChannel("crm", "BS_Crm", "SOAP_Sender", "SENDER");
        writeChannel("wms", "BS_Wms", "SOAP_Receiver", "RECEIVER");
        // The namespace argument belongs to the sender, while the receiver namespace is built from
        // the receiver component name, for example urn:BS_Erp.
        writeIco("orders", "BS_Shop", "Orders", "shop", "BS_Erp");
        writeIco("customers", "BS_Crm", "Customers", "crm", "BS_Wms");
        writeObject("rep/FUNC_LIB", "lib", "key=FL_Dates" + suffix + "\nversion=1\nswcGuid=0123456789abcdef0123456789abcdef\nNAME=FL_Dates" + suffix,
            "<FunctionLibrary><Function id=\"f1\" name=\"formatDate\"><Argument name=\"value\"/><Implementation>return value;</Implementation></Function></FunctionLibrary>");
    }

    /**
     * Writes a channel whose key |component<suffix>|channel leaves the party empty; its XML has
     * one module step, which the scenario update test expects RecordingModule to be added to.
     */
    private void writeChannel(String file, String component, String channel, String direction) throws Exception {
        writeObject("dir/Channel", file, "key=|" + component + suffix + "|" + channel + "\nversion=1",
            "<CommunicationChannel><CommunicationChannelID><PartyID/><ComponentID>" + component + suffix + "</ComponentID><ChannelID>" + channel
                + "</ChannelID></CommunicationChannelID><Direction>" + direction + "</Direction><AdapterType>SOAP</AdapterType><ModuleProcess><ProcessStep>"
                + "<ModuleName>localejbs/ModuleProcessorExitBean</ModuleName></ProcessStep></ModuleProcess></CommunicationChannel>");
    }

    /**
     * Writes an ICO; for example writeIco("orders", "BS_Shop", "Orders", "shop", "BS_Erp") gives
     * the key |BS_Shop<suffix>|SI_Orders_Out|urn:shop|| in dir/AllInOne/orders<suffix>. Its sender
     * channel is always SOAP_Sender and its receiver channel SOAP_Receiver, which are the channels
     * that writeChannel writes for those components.
     */
    private void writeIco(String file, String sender, String interfaceName, String namespace, String receiver) throws Exception {
        String channel = "<communicationChannel><partyID/><componentID>%s</componentID><channelID>%s</channelID></communicationChannel>";
        writeObject("dir/AllInOne", file, "key=|" + sender + suffix + "|SI_" + interfaceName + "_Out|urn:" + namespace + "||\nversion=1",
            "<IntegratedConfiguration750><integratedConfigurationID><senderComponentID>" + sender + suffix + "</senderComponentID><interfaceName>SI_"
                + interfaceName + "_Out</interfaceName><interfaceNamespace>urn:" + namespace + "</interfaceNamespace></integratedConfigurationID>"
                + "<inboundProcessing>" + String.format(channel, sender + suffix, "SOAP_Sender") + "</inboundProcessing><outboundProcessing><outboundProcessing>"
                + "<receiver><componentID>" + receiver + suffix + "</componentID></receiver><receiverInterface><name>SI_" + interfaceName + "_In</name>"
                + "<namespace>urn:" + receiver + "</namespace></receiverInterface>" + String.format(channel, receiver + suffix, "SOAP_Receiver")
                + "</outboundProcessing></outboundProcessing></IntegratedConfiguration750>");
    }

    /**
     * Writes a properties file and an XML file named file plus suffix under pi/typeFolder; callers
     * add version=1 to the properties themselves.
     */
    private void writeObject(String typeFolder, String file, String properties, String xml) throws Exception {
        Path folder = Files.createDirectories(standInData.resolve("pi").resolve(typeFolder));
        Files.writeString(folder.resolve(file + suffix + ".properties"), properties + "\n");
        Files.writeString(folder.resolve(file + suffix + ".xml"), xml);
    }
}

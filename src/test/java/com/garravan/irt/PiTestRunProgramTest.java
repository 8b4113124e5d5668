/*
 * Drives one recorded PI message through the program into a test run. The helper writes channels
 * and one ICO as files under standInData, registers a PI agent with message polling switched on
 * and synchronizes it. The test then opens a recording request, posts a multipart XI message to
 * the sender channel's servlet URL, turns the recording into a test case and runs it. Between
 * steps it reads states from the database, and each step waits on the state the previous one
 * leaves, so their order is fixed.
 */
package com.garravan.irt;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * A message that a PI/PO sender system sends through its XI sender channel of the stand-in is
 * recorded, becomes a test case, and is sent again as a test run through the program's XI sender
 * channel; the message delivered to the receiver is polled and compared with the recorded one.
 */
class PiTestRunProgramTest extends ProgramTest {

    /**
     * The first eight characters of organizationId, appended to component names and file names so
     * that this test's PI objects differ from those of other tests.
     */
    private final String suffix = organizationId.substring(0, 8);

    @Test
    void recordsAPiMessageMakesATestCaseOfItAndRunsIt() throws Exception {
        HttpHeaders headers = signIn(createUser());
        String icoId = registerAndSynchronizePiAgentWithAnIco(headers);
        // Requests a recording of exactly one message for the ICO; the request id is the first
        // element of data.
        String recordingRequestId = post("/api/test-case/recording-requests", Map.of("recordingRequestModels", List.of(
            Map.of("agentObjectId", icoId, "recordingConfiguration", Map.of("messageCount", 1)))), headers).at("/data/0").asText();

        String boundary = "b-" + suffix;
        // The multipart/related body starts with a SOAP envelope whose header names the sender
        // service BS_Shop<suffix> and the interface SI_Orders_Out in urn:shop, as in the ICO key,
        // followed by the order payload. The parts are separated by --boundary lines with CRLF,
        // and the last boundary ends in --.
        String xiMessage = "--" + boundary + "\r\nContent-ID: <soap@sap.com>\r\nContent-Type: text/xml\r\n\r\n<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\""
            + " xmlns:SAP=\"http://sap.com/xi/XI/Message/30\"><SOAP:Header><SAP:Main><SAP:MessageId>" + UUID.randomUUID() + "</SAP:MessageId><SAP:Sender><SAP:Party/>"
            + "<SAP:Service>BS_Shop" + suffix + "</SAP:Service></SAP:Sender><SAP:Interface namespace=\"urn:shop\">SI_Orders_Out</SAP:Interface></SAP:Main>"
            + "<SAP:ReliableMessaging><SAP:QualityOfService>ExactlyOnce</SAP:QualityOfService></SAP:ReliableMessaging>"
            + "<SAP:DynamicConfiguration><SAP:Record namespace=\"urn:file\" name=\"FileName\">order-42.xml</SAP:Record></SAP:DynamicConfiguration></SOAP:Header><SOAP:Body/></SOAP:Envelope>\r\n--"
            + boundary + "\r\nContent-Type: application/xml\r\n\r\n<Order><Id>42</Id></Order>\r\n--" + boundary + "--\r\n";
        // The channel parameter :BS_Shop<suffix>:SOAP_Sender has an empty party before the first
        // colon; the Content-Type carries the same boundary and the type of the root part.
        HttpResponse<String> sent = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(standInUrl + "/XISOAPAdapter/MessageServlet?channel=:BS_Shop"
            + suffix + ":SOAP_Sender")).header("Content-Type", "multipart/related; boundary=\"" + boundary + "\"; type=\"text/xml\"")
            .POST(HttpRequest.BodyPublishers.ofString(xiMessage)).build(), HttpResponse.BodyHandlers.ofString());
        // If the status is wrong, the response body becomes the assertion description.
        assertThat(sent.statusCode()).as(sent.body()).isEqualTo(200);
        await(() -> "FINISHED".equals(jdbcTemplate.queryForObject("SELECT state FROM recording_request WHERE id = ?", String.class, recordingRequestId)));

        String testCaseId = post("/api/test-case/from-recording-requests",
            List.of(Map.of("recordingRequestId", recordingRequestId, "countOfMessagesForTestCase", 1)), headers).at("/data/0").asText();
        String testRunId = post("/api/test-case/run", Map.of("testCaseIds", List.of(testCaseId)), headers).at("/data/testRunIds/0").asText();
        // Any status other than UNFINISHED ends the wait, so a failed run stops it too, and the
        // assertions below tell success from failure.
        await(() -> !"UNFINISHED".equals(jdbcTemplate.queryForObject("SELECT status FROM test_run WHERE id = ?", String.class, testRunId)));

        // containsOnly fails on an empty list, so at least one result must exist and every result
        // must be SUCCESSFUL.
        assertThat(jdbcTemplate.queryForList("SELECT result_status FROM test_run_result WHERE test_run_id = ?", String.class, testRunId)).containsOnly("SUCCESSFUL");
        assertThat(jdbcTemplate.queryForObject("SELECT status FROM test_run WHERE id = ?", String.class, testRunId)).isEqualTo("SUCCESSFUL");
    }

    /**
     * Writes the PI files, registers and synchronizes the agent, and returns the id of its Orders
     * ICO.
     */
    private String registerAndSynchronizePiAgentWithAnIco(HttpHeaders headers) throws Exception {
        Path pi = Files.createDirectories(standInData.resolve("pi/rep")).getParent();
        Files.writeString(pi.resolve("rep/about.html"), "<html><body>Release 7.50</body></html>");
        Files.writeString(pi.resolve("systemProperties.properties"), "messaging.staging.configuration=STAGE_ALL\nmessaging.logging.configuration=LOG_ALL\n");
        // Each entry has the form component|channel|direction; TEST_MigrationHelper is the only
        // component name without suffix.
        for (String channel : List.of("BS_Shop" + suffix + "|SOAP_Sender|SENDER", "BS_Erp" + suffix + "|SOAP_Receiver|RECEIVER", "TEST_MigrationHelper|TEST_MigrationHelperSender|SENDER")) {
            // split takes a regex, so the bar is escaped; unescaped, it would match the empty
            // string and split between every character.
            String[] parts = channel.split("\\|");
            // File names join channel and component, for example SOAP_SenderBS_Shop<suffix>, and
            // writeObject then appends suffix once more.
            writeObject("dir/Channel", parts[1] + parts[0], "key=|" + parts[0] + "|" + parts[1], "<CommunicationChannel><CommunicationChannelID><PartyID/><ComponentID>"
                + parts[0] + "</ComponentID><ChannelID>" + parts[1] + "</ChannelID></CommunicationChannelID><Direction>" + parts[2] + "</Direction><AdapterType>SOAP</AdapterType>"
                + "</CommunicationChannel>");
        }
        String channel = "<communicationChannel><partyID/><componentID>%s</componentID><channelID>%s</channelID></communicationChannel>";
        // One ICO from BS_Shop to BS_Erp, whose channel ids match the first two channels above.
        writeObject("dir/AllInOne", "orders", "key=|BS_Shop" + suffix + "|SI_Orders_Out|urn:shop||", "<IntegratedConfiguration750><integratedConfigurationID>"
            + "<senderComponentID>BS_Shop" + suffix + "</senderComponentID><interfaceName>SI_Orders_Out</interfaceName><interfaceNamespace>urn:shop</interfaceNamespace>"
            + "</integratedConfigurationID><inboundProcessing>" + String.format(channel, "BS_Shop" + suffix, "SOAP_Sender") + "</inboundProcessing><outboundProcessing>"
            + "<outboundProcessing><receiver><componentID>BS_Erp" + suffix + "</componentID></receiver><receiverInterface><name>SI_Orders_In</name><namespace>urn:erp"
            + "</namespace></receiverInterface>" + String.format(channel, "BS_Erp" + suffix, "SOAP_Receiver") + "</outboundProcessing></outboundProcessing></IntegratedConfiguration750>");

        jdbcTemplate.update("INSERT INTO irt_license (id, organization_id) VALUES (?, ?)", "l-" + suffix, organizationId);
        headers.setContentType(MediaType.APPLICATION_JSON);
        URI standIn = URI.create(standInUrl);
        // the agent's messages are polled every two seconds
        restTemplate.postForEntity("/api/agents", new HttpEntity<>(Map.of("systemId", "PI" + suffix, "platform", "PRO", "protocol", "http",
            "host", standIn.getHost(), "port", standIn.getPort(), "username", "user", "password", "secret", "additionalData",
            "{\"jmsPort\": 50004, \"timezone\": \"GMT+01:00\", \"prodWsPollingEnabled\": true, \"poolingCronExpression\": \"*/2 * * * * *\"}"), headers), String.class);
        String agentId = jdbcTemplate.queryForObject("SELECT id FROM agent WHERE organization_id = ?", String.class, organizationId);
        // Only the integration directory is synchronized, since no repository objects are written
        // here.
        synchronize(agentId, Map.of("registryTypes", List.of("INTEGRATION_DIRECTORY"), "trackedObjectTypes", List.of("CHANNEL", "ICO")), headers);
        // The title pattern leaves out suffix, and the agent id alone limits the match to this
        // test's ICO.
        return jdbcTemplate.queryForObject("SELECT id FROM integration_object WHERE agent_id = ? AND title LIKE ?", String.class, agentId, "%|SI_Orders_Out|%");
    }

    /**
     * Unlike the helper in the integration object test, this one appends version=1 to every
     * properties file itself.
     */
    private void writeObject(String typeFolder, String file, String properties, String xml) throws Exception {
        Path folder = Files.createDirectories(standInData.resolve("pi").resolve(typeFolder));
        Files.writeString(folder.resolve(file + suffix + ".properties"), properties + "\nversion=1\n");
        Files.writeString(folder.resolve(file + suffix + ".xml"), xml);
    }
}

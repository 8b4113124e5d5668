/*
 * Checks that alerts of a polling consumer, read from JSON files under standInData, are picked up
 * by the scheduled alerts job. They must be stored with the rule of the lowest enabled step and
 * with metadata from the alert and, where found, from the matching message file. Setup goes
 * straight into the database through jdbcTemplate, and the test then only reads through
 * AlertService.
 */
package com.garravan.irt;

import com.garravan.irt.common.dto.request.AlertFilterRequest;
import com.garravan.irt.common.dto.request.AlertsSearchRequest;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.supporttool.Consumer;
import com.garravan.irt.common.model.supporttool.ConsumerType;
import com.garravan.irt.common.model.supporttool.ProAlertMetadata;
import com.garravan.irt.service.supporttool.AlertService;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.assertj.core.api.Assertions.assertThat;

class AlertProgramTest extends ProgramTest {

    @Autowired
    private AlertService alertService;

    @Test
    void alertsOfAConsumerAreStoredWithTheirMetadataAndTheRuleOfTheFirstStep() throws Exception {
        createUser();
        String agentId = UUID.randomUUID().toString();
        // The agent's port is taken from standInUrl, so the agent's calls go to the server at that
        // address.
        jdbcTemplate.update("INSERT INTO agent (id, organization_id, platform, system_id, protocol, host, port) VALUES (?, ?, 'PRO', 'PIALERTS', 'http', '127.0.0.1', ?)",
            agentId, organizationId, URI.create(standInUrl).getPort());
        Consumer consumer = new Consumer();
        consumer.setId(UUID.randomUUID().toString());
        consumer.setName("consumer-" + consumer.getId());
        consumer.setAgentId(agentId);
        consumer.setConsumerType(ConsumerType.POLLING_CONSUMER);
        jdbcTemplate.update("INSERT INTO consumer (id, name, agent_id, consumer_type, organization_id) VALUES (?, ?, ?, 'POLLING_CONSUMER', ?)",
            consumer.getId(), consumer.getName(), agentId, organizationId);
        // Rules are inserted out of step order, and the disabled one has the lowest step, 0. The
        // assertion below therefore expects "first" (step 1), rather than the first row inserted
        // or the disabled rule.
        for (Object[] rule : List.of(new Object[] {"later", 2, true}, new Object[] {"first", 1, true}, new Object[] {"disabled", 0, false})) {
            jdbcTemplate.update("INSERT INTO rule (id, name, consumer_id, step_num, enabled, organization_id) VALUES (?, ?, ?, ?, ?, ?)",
                consumer.getId() + rule[0], rule[0], consumer.getId(), rule[1], rule[2], organizationId);
        }

        String messageId = UUID.randomUUID().toString();
        // The message file is named by its message id, which 1.json refers to through MsgId; the
        // Java "\\" writes one backslash into the message key.
        Path messages = Files.createDirectories(standInData.resolve("pi/messages"));
        Files.writeString(messages.resolve(messageId + ".xml"), "<AdapterFrameworkData><messageID>" + messageId + "</messageID>"
            + "<messageKey>" + messageId + "\\OUTBOUND</messageKey><status>systemError</status>"
            + "<interface><name>Orders_Out</name><namespace>urn:orders</namespace></interface></AdapterFrameworkData>");
        // The alert folder is named after the consumer, which ties these three files to it.
        Path alerts = Files.createDirectories(standInData.resolve("pi/alerts/" + consumer.getName()));
        Files.writeString(alerts.resolve("1.json"), "{\"MsgId\": \"" + messageId + "\", \"ErrText\": \"Mapping failed\", \"Timestamp\": \"2026-12-01T10:00:00Z\"}");
        Files.writeString(alerts.resolve("2.json"), "{\"ChannelService\": \"BS_ERP\", \"Channel\": \"CC_Orders\", \"ErrCat\": \"XI_J2EE_ADAPTER_FILE\", \"Timestamp\": \"2026-12-01T11:00:00Z\"}");
        // This alert names a message for which no file exists.
        Files.writeString(alerts.resolve("3.json"), "{\"MsgId\": \"unknown-message\", \"ErrText\": \"Lost\", \"Timestamp\": \"2026-12-01T12:00:00Z\"}");

        // The organization's alerts are handled every minute by the job's own route; a call by hand
        // could run beside it.
        jdbcTemplate.update("INSERT INTO property (id, organization_id, name, value) VALUES (?, ?, 'supportToolAlertsHandlerTask', '0 * * * * *')",
            UUID.randomUUID().toString(), organizationId);

        AlertsSearchRequest alertsSearchRequest = new AlertsSearchRequest();
        alertsSearchRequest.setAlertFilterRequest(new AlertFilterRequest());
        alertsSearchRequest.getAlertFilterRequest().setCountOfObjectsOnPage(10);
        // Ten per page holds all three alerts. Waiting on the count lets the scheduled job store
        // them instead of the test.
        await(() -> alertService.getAlertsByFilter(alertsSearchRequest, consumer, organizationId).getTotalCountOfObjects() == 3);
        List<Alert> stored = alertService.getAlertsByFilter(alertsSearchRequest, consumer, organizationId).getAlerts();
        assertThat(stored).allSatisfy(alert -> assertThat(alert.getRuleId()).isEqualTo(consumer.getId() + "first"));
        List<ProAlertMetadata> metadata = stored.stream().map(alert -> (ProAlertMetadata) alert.getConcreteAlertMetadata()).toList();
        // The indexes expect newest first. Index 0 is 3.json, whose unknown message id is expected
        // to leave msgId null; index 1 is the channel alert of 2.json; index 2 is the 1.json
        // alert, which gets its interface from the message file.
        assertThat(metadata.get(0).getMsgId()).isNull();
        assertThat(metadata.get(1).getChannelName()).isEqualTo("CC_Orders");
        assertThat(metadata.get(2).getMsgId()).isEqualTo(messageId);
        assertThat(metadata.get(2).getMessageMetadata().getInterfaceName()).isEqualTo("Orders_Out");
        assertThat(stored.get(2).getDeserializedAdditionalData().getErrorText()).isEqualTo("Mapping failed");
    }
}

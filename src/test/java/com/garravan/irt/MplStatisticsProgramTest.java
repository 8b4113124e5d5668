/*
 * Checks the message statistics job end to end. A single completed message log is written for one
 * agent's host below the irt.stub.systems-dir directory, and the agent row is inserted straight
 * into the database. The job is then run once by a direct call, and the result must be one
 * statistics row per time unit counting that message.
 */
package com.garravan.irt;

import com.garravan.irt.cpimessagestatistics.MplStatisticsJob;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.assertj.core.api.Assertions.assertThat;

class MplStatisticsProgramTest extends ProgramTest {

    @Autowired
    private MplStatisticsJob mplStatisticsJob;

    @Test
    void theMessagesOfACloudIntegrationAgentAreCountedForEveryTimeUnit() throws Exception {
        createUser();
        String host = "statistics-" + organizationId + ".example";
        // The host is made unique by organizationId and names both this log folder and the agent's
        // host column, which ties the log to this agent.
        Path log = Files.createDirectories(Path.of(System.getProperty("irt.stub.systems-dir"), host, "message-processing-logs", "mpl1"));
        long logEnd = System.currentTimeMillis();
        // The log ends now and starts two seconds earlier, so its period is the current one for
        // every time unit checked below.
        Files.writeString(log.resolve("log.json"), "{\"integrationFlowName\": \"Orders\", \"status\": \"COMPLETED\", \"logLevel\": \"INFO\", \"logStart\": "
            + (logEnd - 2_000) + ", \"logEnd\": " + logEnd + "}");
        String agentId = UUID.randomUUID().toString();
        jdbcTemplate.update("INSERT INTO agent (id, organization_id, platform, system_id, protocol, host, port) VALUES (?, ?, 'CPI', 'STATISTICS', 'https', ?, 443)",
            agentId, organizationId, host);

        // The job runs as its timer route runs it.
        mplStatisticsJob.processMplStatistics();

        assertThat(jdbcTemplate.queryForList("SELECT time_unit FROM mpl_statistics WHERE agent_id = ? AND iflow_name = 'Orders' AND completed_count = 1", String.class, agentId))
            .containsExactlyInAnyOrder("HOURLY", "DAILY", "WEEKLY", "MONTHLY", "YEARLY");
    }
}

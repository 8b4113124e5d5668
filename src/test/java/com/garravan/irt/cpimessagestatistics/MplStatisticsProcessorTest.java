/*
 * Writes message processing logs as JSON files into the tenant folder, runs the per-agent
 * statistics processing and reads the results by JDBC. It checks the summed hourly rows in
 * mpl_statistics and the agent's row in mpl_statistics_config. The first test runs the processing
 * twice to show that the second run adds only logs that ended after the first. The second points
 * the agent at a host without a folder and expects the failure to leave no config row. Each test
 * has a fresh temporary tenant folder and runs in a transaction.
 */
package com.garravan.irt.cpimessagestatistics;

import com.garravan.integration.common.exception.ClientIntegrationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.Protocol;
import com.garravan.irt.config.CloudIntegrationClientsConfig;
import com.garravan.irt.config.HttpClientsConfig;
import com.garravan.irt.config.db.DataSourceConfig;
import com.garravan.irt.cpimessagestatistics.domain.MplStatisticsProcessor;
import com.garravan.irt.cpimessagestatistics.domain.concurrency.MplRetrievalExecutor;
import com.garravan.irt.dao.config.MybatisMappersConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.ImportAutoConfiguration;
import org.springframework.boot.autoconfigure.jdbc.DataSourceTransactionManagerAutoConfiguration;
import org.springframework.boot.autoconfigure.liquibase.LiquibaseAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.annotation.Transactional;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * Message statistics of a Cloud Integration agent, built from the message processing logs of the
 * stand-in tenant and kept in the local PostgreSQL (rolled back after each test).
 */
@SpringBootTest(
    classes = {
        DataSourceConfig.class, MybatisMappersConfig.class, CpiMonitoringStatisticsDaoConfig.class, HttpClientsConfig.class,
        CloudIntegrationClientsConfig.class, RequestContextCreationService.class, MplRetrievalExecutor.class, MplStatisticsProcessor.class
    }
)
@ImportAutoConfiguration({LiquibaseAutoConfiguration.class, DataSourceTransactionManagerAutoConfiguration.class})
@Transactional
class MplStatisticsProcessorTest {

    @Autowired
    private MplStatisticsProcessor mplStatisticsProcessor;
    // Used for direct JDBC reads of the statistics tables.
    @Autowired
    private DataSource dataSource;

    @TempDir
    Path systemsDir;

    private Agent agent;
    // The folder of this test's host; writeLog writes every log below it.
    private Path tenant;

    @BeforeEach
    void setUp() throws IOException {
        // Must be set before processing, since the agent's host is resolved below this directory.
        System.setProperty("irt.stub.systems-dir", systemsDir.toString());
        String host = "tenant-" + UUID.randomUUID() + ".example";
        tenant = Files.createDirectories(systemsDir.resolve(host));
        agent = new Agent();
        agent.setId(UUID.randomUUID().toString());
        agent.setOrganizationId(UUID.randomUUID().toString());
        agent.setSystemId("CPI_DEV");
        agent.setPlatform(Platform.CPI);
        agent.setProtocol(Protocol.https);
        agent.setHost(host);
        agent.setPort(443);
    }

    @AfterEach
    void tearDown() {
        System.clearProperty("irt.stub.systems-dir");
    }

    @Test
    void firstRunCountsAllFinishedMessagesAndTheNextRunAddsOnlyNewOnes() throws Exception {
        // One time base, so the logs end 60, 50, 40, 30 and 20 seconds before it.
        long now = System.currentTimeMillis();
        // Orders: two completed logs of 2,000 and 1,000 ms and one failed log of 3,000 ms;
        // Invoices: one completed log of 500 ms.
        writeLog("Orders", "COMPLETED", now - 60_000, 2_000);
        writeLog("Orders", "COMPLETED", now - 50_000, 1_000);
        writeLog("Orders", "FAILED", now - 40_000, 3_000);
        writeLog("Invoices", "COMPLETED", now - 30_000, 500);
        // Still running: not a finished message, so not counted.
        writeLog("Orders", "PROCESSING", now - 20_000, 100);

        // First run for this agent, so every finished log in the folder is counted.
        mplStatisticsProcessor.processMplStatisticsPerAgent(agent, false);

        // Time 6,000 = 2,000 + 1,000 + 3,000, so failed messages add to the processing time too,
        // while the running log adds nothing.
        assertThat(hourly("Orders")).containsEntry("completed", 2L).containsEntry("failed", 1L).containsEntry("time", 6_000L);
        assertThat(hourly("Invoices")).containsEntry("completed", 1L).containsEntry("failed", 0L);
        // The first run leaves exactly one config row for the agent, with its last processing date
        // set.
        assertThat(jdbc().queryForObject("SELECT COUNT(*) FROM mpl_statistics_config WHERE agent_id = ? AND last_processing_date IS NOT NULL", Long.class, agent.getId()))
            .isEqualTo(1L);

        // The next run asks for the logs that ended since the last run, in whole seconds.
        writeLog("Orders", "FAILED", System.currentTimeMillis(), 700);
        // With ranges in whole seconds, waiting over a second lets the second run's range reach
        // past the second in which the new log ended.
        Thread.sleep(1_100);
        mplStatisticsProcessor.processMplStatisticsPerAgent(agent, false);

        // Failed rises to 2 and time to 6,000 + 700 = 6,700, while completed stays at 2, so the
        // logs of the first run were not counted twice.
        assertThat(hourly("Orders")).containsEntry("completed", 2L).containsEntry("failed", 2L).containsEntry("time", 6_700L);
        assertThat(hourly("Invoices")).containsEntry("completed", 1L);
        // The second run merges into the stored rows: one row per iFlow, time unit and period.
        assertThat(jdbc().queryForObject("SELECT COUNT(*) - COUNT(DISTINCT (iflow_name, time_unit, date_range_from)) FROM mpl_statistics WHERE agent_id = ?",
            Long.class, agent.getId())).isZero();
    }

    @Test
    void unreachableTenantLeavesTheAgentUnprocessed() {
        // No folder exists for this host, so the tenant cannot be read.
        agent.setHost("unknown-" + UUID.randomUUID() + ".example");

        assertThatThrownBy(() -> mplStatisticsProcessor.processMplStatisticsPerAgent(agent, false))
            .isInstanceOf(ClientIntegrationException.class);
        // The failed run must not record the agent as processed, otherwise the next run would skip
        // the logs it never read.
        assertThat(jdbc().queryForObject("SELECT COUNT(*) FROM mpl_statistics_config WHERE agent_id = ?", Long.class, agent.getId())).isZero();
    }

    // Summed over the hourly intervals, so that a run across the turn of an hour counts the same.
    private Map<String, Object> hourly(String iFlowName) {
        // COALESCE gives 0 when no row matches, and the casts turn PostgreSQL's numeric sums into
        // BIGINT, read back as Long, so they compare with 2L and 6_000L. The aliases become the
        // map keys.
        return jdbc().queryForMap(
            "SELECT CAST(COALESCE(SUM(completed_count), 0) AS BIGINT) AS completed, CAST(COALESCE(SUM(failed_count), 0) AS BIGINT) AS failed,"
                + " CAST(COALESCE(SUM(total_processing_time), 0) AS BIGINT) AS time"
                + " FROM mpl_statistics WHERE agent_id = ? AND iflow_name = ? AND time_unit = 'HOURLY'",
            agent.getId(), iFlowName
        );
    }

    // A new template per call is enough; it uses the same data source and thus the test
    // transaction.
    private JdbcTemplate jdbc() {
        return new JdbcTemplate(dataSource);
    }

    // Each log gets its own folder named by a dashless UUID, and logStart is logEnd minus
    // duration; for example logEnd = now − 60,000 with 2,000 gives logStart = now − 62,000.
    private void writeLog(String iFlowName, String status, long logEnd, long duration) throws IOException {
        Path folder = Files.createDirectories(tenant.resolve("message-processing-logs").resolve(UUID.randomUUID().toString().replace("-", "")));
        Files.writeString(folder.resolve("log.json"), String.format(
            "{\"integrationFlowName\":\"%s\",\"status\":\"%s\",\"logLevel\":\"INFO\",\"logStart\":%d,\"logEnd\":%d}",
            iFlowName, status, logEnd - duration, logEnd
        ));
    }
}

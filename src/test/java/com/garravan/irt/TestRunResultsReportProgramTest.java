/*
 * Inserts one test run marked with testSystemPlatform CPI and a single result straight into the
 * database. It then exports that run's results as CSV through CsvReportService. It checks that the
 * data row has as many fields as the header, and that the status and duration values sit at the
 * index of their named header columns.
 */
package com.garravan.irt;

import com.garravan.irt.common.dto.filter.TestRunResultFilter;
import com.garravan.irt.service.report.CsvReportService;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.assertj.core.api.Assertions.assertThat;

class TestRunResultsReportProgramTest extends ProgramTest {

    @Autowired
    private CsvReportService csvReportService;

    @Test
    void eachValueOfACpiTestRunResultStandsUnderItsColumn() {
        String testRunId = UUID.randomUUID().toString();
        jdbcTemplate.update("INSERT INTO test_run (id, organization_id, additional_data) VALUES (?, ?, ?)",
            testRunId, organizationId, "{\"testSystemPlatform\": \"CPI\"}");
        jdbcTemplate.update("INSERT INTO test_run_result (id, organization_id, test_run_id, group_id, order_number, message_type, result_status, duration)"
            + " VALUES (?, ?, ?, 'group-1', '1', 'XML', 'SUCCESSFUL', 42)", UUID.randomUUID().toString(), organizationId, testRunId);
        TestRunResultFilter filter = new TestRunResultFilter(organizationId);
        filter.setTestRunId(testRunId);

        String[] lines = new String(csvReportService.exportTestRunResults(filter, organizationId), StandardCharsets.UTF_8).split("\n");

        // The first line names the separator for spreadsheet programs.
        List<String> header = List.of(lines[1].split(";", -1));
        // A limit of -1 keeps trailing empty fields, so a row ending in empty columns still
        // matches the header's size; "a;;" splits into 3 fields instead of 1.
        String[] values = lines[2].split(";", -1);
        assertThat(values).hasSize(header.size());
        // indexOf returns -1 for a column name that is missing, so values[-1] throws and the test
        // fails instead of reading the wrong column.
        assertThat(values[header.indexOf("Result Status")]).isEqualTo("SUCCESSFUL");
        assertThat(values[header.indexOf("Duration (ms)")]).isEqualTo("42");
    }
}

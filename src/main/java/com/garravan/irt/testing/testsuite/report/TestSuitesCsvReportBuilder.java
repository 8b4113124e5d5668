package com.garravan.irt.testing.testsuite.report;

import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.service.report.CsvReportService;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * CSV export of test suites, in the layout of the other CSV reports: a separator hint line, a
 * header and one ";"-separated row per suite.
 */
public class TestSuitesCsvReportBuilder {

    private final List<TestingTemplate> testSuites;

    public TestSuitesCsvReportBuilder(List<TestingTemplate> testSuites) {
        this.testSuites = testSuites;
    }

    public byte[] build() {
        // The builder starts out holding the shared separator hint, so the header line follows it.
        StringBuilder csvReportBuilder = new StringBuilder(CsvReportService.DEFAULT_CSV_SEPARATOR);
        csvReportBuilder.append("ID;Title\n");
        for (TestingTemplate testSuite : testSuites) {
            csvReportBuilder.append(escape(testSuite.getId())).append(";").append(escape(testSuite.getTitle())).append("\n");
        }
        // Encoded as UTF-8 without a byte order mark.
        return csvReportBuilder.toString().getBytes(StandardCharsets.UTF_8);
    }

    // Values with the separator, quotes or line breaks are quoted, so they stay in one cell.
    private static String escape(String value) {
        if (value == null) {
            return "";
        }
        if (StringUtils.containsAny(value, ';', '"', '\n', '\r')) {
            // Inner quotes are doubled, e.g. a;"b" becomes "a;""b""". A null value becomes an
            // empty cell.
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }
}

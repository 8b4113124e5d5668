/*
 * A plain entity whose fields Lombok exposes through getters and setters. Its toString prints only
 * the suite id and run date besides the parent's fields. The outcome counters are primitive ints,
 * so a new run reads zero for each until they are set.
 */
package com.garravan.irt.common.model;

import com.garravan.irt.common.model.enumeration.TestRunResultStatus;
import com.garravan.irt.common.model.enumeration.TestingReportType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One run of a test suite, with the counts of its test runs by outcome.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true, of = {"testingTemplateId", "runDate"})
public class TestingTemplateRun extends AbstractEntity {

    private String organizationId;

    private String testingTemplateId;

    private TestingTemplate testingTemplate;

    private Date runDate;

    private String runBy;

    private Date lastReportBuildDate;

    private TestingReportType reportType;

    private TestRunResultStatus resultStatus;

    private int testCaseCount;

    private int totalRunsCount;

    private int successfulCount;

    private int erroredCount;

    private int notComparedCount;

    private int unfinishedCount;

    private int failedCount;

    private int timeoutElapsedCount;

    private List<TestRun> testRuns;

    // Creates and keeps an empty list on first read when none was set, so items added through the
    // getter stay on this object.
    public List<TestRun> getTestRuns() {
        if (testRuns == null) {
            testRuns = new ArrayList<>();
        }
        return testRuns;
    }
}

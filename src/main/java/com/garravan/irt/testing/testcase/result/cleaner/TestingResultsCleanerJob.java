/*
 * Runs a Camel timer once a minute that, for each active organization, checks the organization's
 * cron property against the current minute and, on a match, deletes the test runs selected by a
 * filter whose toStartDate is the retention cutoff. A failure for one organization is logged and
 * the loop goes on with the next. A missing, unreadable or non-positive retention period skips the
 * deletion.
 */
package com.garravan.irt.testing.testcase.result.cleaner;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.filter.TestRunFilter;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.testing.testcase.run.TestRunService;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.builder.RouteBuilder;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.springframework.stereotype.Component;

import static com.garravan.irt.common.jobs.utils.SchedulerUtils.isScheduledAt;

/**
 * Deletes test runs older than the retention period of each organization. The route wakes every
 * minute; an organization is cleaned in the minute its own cron property names. Without a
 * retention period nothing is deleted.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class TestingResultsCleanerJob extends RouteBuilder {

    public static final String CRON_EXPRESSION_PROPERTY = "testingResultsCleanerCron";

    static final String RETENTION_PERIOD_PROPERTY = "testingResultsRetentionPeriodInDays";

    /**
     * Used when an organization has no cron property of its own: second 0, minute 30, hour 2 of
     * every day, in six-field Quartz form.
     */
    private static final String DEFAULT_CRON_EXPRESSION = "0 30 2 * * ?";

    private static final String JOB_USER_NAME = "testingResultsCleanerJob";

    private final OrganizationDao organizationDao;
    private final PropertyDao propertyDao;
    private final TestRunDao testRunDao;
    private final TestRunService testRunService;

    @Override
    public void configure() {
        // The 60000 ms period fires the route once a minute, matching the minute granularity of
        // the cron check.
        from("timer:testingResultsCleanerJob?period=60000")
            .routeId("testingResultsCleanerJob")
            .bean(this, "cleanTestingResults");
    }

    public void cleanTestingResults() {
        // Truncated to the minute so the cron check and the cutoff use a whole minute; 02:30:41
        // becomes 02:30:00 and then matches the default cron.
        Date currentMinute = DateUtils.truncate(new Date(), Calendar.MINUTE);
        for (String organizationId : organizationDao.getActiveOrganizationIds()) {
            // The try sits inside the loop, so one organization's error does not stop the clean-up
            // of the others.
            try {
                if (isScheduledAt(propertyDao.getByOrganizationIdAndName(organizationId, CRON_EXPRESSION_PROPERTY, DEFAULT_CRON_EXPRESSION, false).getValue(), currentMinute)) {
                    cleanTestingResults(organizationId, currentMinute);
                }
            } catch (Exception ex) {
                log.error(String.format("Couldn't clean testing results of organization %s", organizationId), ex);
            }
        }
    }

    private void cleanTestingResults(String organizationId, Date currentMinute) {
        Property retentionProperty = propertyDao.getByOrganizationIdAndName(organizationId, RETENTION_PERIOD_PROPERTY, false);
        // A missing property, a non-numeric value or a value of 0 or less all end as 0 or below
        // and stop here; " 30 " trims to 30.
        int retentionPeriodInDays = retentionProperty != null ? NumberUtils.toInt(StringUtils.trim(retentionProperty.getValue()), 0) : 0;
        if (retentionPeriodInDays <= 0) {
            return;
        }
        TestRunFilter testRunFilter = new TestRunFilter(organizationId);
        // The cutoff lies the retention days before the current minute, so 30 days at 02:30:00
        // gives 02:30:00 thirty days earlier.
        testRunFilter.setToStartDate(DateUtils.addDays(currentMinute, -retentionPeriodInDays));
        testRunFilter.setCountOfObjectsOnPage(0);
        testRunFilter.setCountOfSkippedObjects(0);
        List<String> testRunIds = Utils.getValuesList(testRunDao.selectByFilter(testRunFilter, false), TestRun::getId);
        // The job's fixed name is passed as the user name for the deletion.
        testRunService.deleteByIds(testRunIds, organizationId, JOB_USER_NAME);
        log.info("{} test runs older than {} days were removed for organization {}", testRunIds.size(), retentionPeriodInDays, organizationId);
    }
}

/*
 * Runs alert retention once a minute for every active organization. The timer calls cleanAlerts(),
 * which reads each organization's cron property and checks it against the current minute with
 * isScheduledAt. Only on a match does it call the private overload, which reads the retention
 * property, parses it into an AlertsRetentionConfig and applies up to three limits through
 * AlertService. A failure in one organization is logged and the loop moves on to the next.
 */
package com.garravan.irt.monitoring.jobs;

import com.garravan.irt.common.model.AlertsRetentionConfig;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.service.supporttool.AlertService;

import java.util.Calendar;
import java.util.Date;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.builder.RouteBuilder;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.springframework.stereotype.Component;

import static com.garravan.irt.common.jobs.utils.SchedulerUtils.isScheduledAt;

/**
 * Applies the alert retention limits of each organization (age, count, attachment size). The
 * route wakes every minute; an organization is cleaned in the minute its own cron property names.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class AlertsCleanerJob extends RouteBuilder {

    /**
     * Name of the per-organization property that holds that organization's cleaning schedule.
     */
    public static final String CRON_EXPRESSION_PROPERTY = "alertsCleanerCron";

    /**
     * Passed as the fallback value when the schedule property is looked up.
     */
    private static final String DEFAULT_CRON_EXPRESSION = "0 0 2 * * ?";

    private final OrganizationDao organizationDao;
    private final PropertyDao propertyDao;
    private final AlertService alertService;

    @Override
    public void configure() {
        // Fires every 60000 ms, once a minute, which matches the minute resolution of the schedule
        // check.
        from("timer:alertsCleanerJob?period=60000")
            .routeId("alertsCleanerJob")
            .bean(this, "cleanAlerts");
    }

    public void cleanAlerts() {
        // Truncating to the minute drops seconds and milliseconds. Every organization in this run
        // is then checked against the same minute, and retention cutoffs line up with whole
        // minutes.
        Date currentMinute = DateUtils.truncate(new Date(), Calendar.MINUTE);
        for (String organizationId : organizationDao.getActiveOrganizationIds()) {
            // Catching inside the loop means a bad cron value or a failing cleanup in one
            // organization is logged without skipping the remaining ones.
            try {
                if (isScheduledAt(propertyDao.getByOrganizationIdAndName(organizationId, CRON_EXPRESSION_PROPERTY, DEFAULT_CRON_EXPRESSION, false).getValue(), currentMinute)) {
                    cleanAlerts(organizationId, currentMinute);
                }
            } catch (Exception ex) {
                log.error(String.format("Couldn't clean alerts of organization %s", organizationId), ex);
            }
        }
    }

    private void cleanAlerts(String organizationId, Date currentMinute) {
        // Unlike the cron lookup, no fallback is given here, so an organization without the
        // property gets no cleaning at all.
        Property retentionProperty = propertyDao.getByOrganizationIdAndName(organizationId, "alertsRetentionConfig", null, false);
        if (retentionProperty == null || StringUtils.isBlank(retentionProperty.getValue())) {
            return;
        }
        AlertsRetentionConfig retentionConfig = AlertsRetentionConfig.createAlertsRetentionConfigFromValue(retentionProperty.getValue());
        // A limit of 0 is no limit.
        if (retentionConfig.getRetentionPeriodInDays() > 0) {
            // The cutoff is the current minute shifted back by the configured days. For example,
            // 30 days at minute M gives the cutoff M minus 30 days, at the same minute of the day.
            int removedAlerts = alertService.removeAlertsOlderThan(DateUtils.addDays(currentMinute, -retentionConfig.getRetentionPeriodInDays()), organizationId);
            log.info("{} alerts older than {} days were removed for organization {}", removedAlerts, retentionConfig.getRetentionPeriodInDays(), organizationId);
        }
        if (retentionConfig.getMaxAlertsCount() > 0) {
            alertService.removeAlertsAccordingToMaxCount(retentionConfig.getMaxAlertsCount(), organizationId, false);
        }
        if (retentionConfig.getMaxTotalAlertAttachmentSizeGb() > 0) {
            alertService.removeAttachmentsFromAlertsAccordingToMaxTotalAttachmentSize(retentionConfig.getMaxTotalAlertAttachmentSizeGb(), organizationId, false);
        }
    }
}

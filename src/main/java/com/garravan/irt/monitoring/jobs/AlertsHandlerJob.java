/*
 * Polls alerts once a minute for every active organization whose cron property matches the current
 * minute. For each such organization it looks up all its agents and asks AlertProcessingService to
 * look up and process the alerts of each agent's consumers. Failures are caught at two levels: one
 * organization's failure does not stop the others, and within an organization one agent's failure
 * does not stop the other agents.
 */
package com.garravan.irt.monitoring.jobs;

import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.service.supporttool.AlertProcessingService;

import java.util.Calendar;
import java.util.Date;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.builder.RouteBuilder;
import org.apache.commons.lang3.time.DateUtils;
import org.springframework.stereotype.Component;

import static com.garravan.irt.common.jobs.utils.SchedulerUtils.isScheduledAt;

/**
 * Looks up and handles the alerts of the consumers of each agent of each organization. The route
 * wakes every minute; an organization's agents are handled in the minute its own cron property
 * names.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class AlertsHandlerJob extends RouteBuilder {

    /**
     * Per-organization property name for the polling schedule. Unlike the cleaner's, it is private
     * to this job.
     */
    private static final String CRON_EXPRESSION_PROPERTY = "supportToolAlertsHandlerTask";

    /**
     * Passed as the fallback value when the schedule property is looked up.
     */
    private static final String DEFAULT_CRON_EXPRESSION = "0 */5 * * * ?";

    private final OrganizationDao organizationDao;
    private final PropertyDao propertyDao;
    private final AgentDao agentDao;
    private final AlertProcessingService alertProcessingService;

    @Override
    public void configure() {
        // A fixed one-minute timer. How often an organization is actually handled is decided by
        // its cron value, not by this period.
        from("timer:alertsHandlerJob?period=60000")
            .routeId("alertsHandlerJob")
            .bean(this, "handleAlerts");
    }

    public void handleAlerts() {
        // Truncated to the whole minute so that every organization in this run is tested against
        // the same instant.
        Date currentMinute = DateUtils.truncate(new Date(), Calendar.MINUTE);
        for (String organizationId : organizationDao.getActiveOrganizationIds()) {
            // This catch covers the property lookup, the schedule check and any error the agent
            // loop itself raises, such as a failing agent search.
            try {
                if (isScheduledAt(propertyDao.getByOrganizationIdAndName(organizationId, CRON_EXPRESSION_PROPERTY, DEFAULT_CRON_EXPRESSION, false).getValue(), currentMinute)) {
                    // Only the organization id is passed. Unlike the cleaner, the handling step
                    // does not need the scheduled minute.
                    handleAlerts(organizationId);
                }
            } catch (Exception ex) {
                log.error(String.format("Couldn't handle alerts of organization %s", organizationId), ex);
            }
        }
    }

    // One agent that cannot be polled (licence, unreachable system) does not keep the others from it.
    private void handleAlerts(String organizationId) {
        // Every agent the criteria return for the organization is handled in turn, on this thread.
        for (Agent agent : agentDao.searchByCriteria(new AgentSearchCriteria(organizationId), false)) {
            try {
                alertProcessingService.lookupAndProcessAlertsForAllAgentConsumers(agent);
            } catch (Exception ex) {
                // The log names the agent by its system id together with the organization.
                log.error(String.format("Couldn't handle alerts of agent %s of organization %s", agent.getSystemId(), organizationId), ex);
            }
        }
    }
}

/*
 * Builds one Camel route per agent that fires on a cron schedule and hands a synchronization
 * request to the filtering route. At startup, initialize walks the active organizations' agents on
 * the platforms available for synchronization and calls updateSynchronizationSchedulerRoute for
 * each one. That method can also be called later to reschedule a single agent: it first removes
 * the agent's existing route and then adds a new one only when automatic synchronization is
 * enabled. Route ids end with "-" plus the agent id, so cancelScheduling and the route builder
 * must build the id the same way.
 */
package com.garravan.irt.changetracking.synchronization.process;

import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;

import jakarta.annotation.PostConstruct;

import java.text.ParseException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.CamelContext;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.processor.idempotent.hazelcast.HazelcastIdempotentRepository;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.quartz.CronExpression;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import static com.garravan.irt.common.jobs.Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE;
import static com.garravan.irt.common.jobs.Constants.CoreRoutes.CTT_SYNCHRONIZATION_ROUTE;
import static com.garravan.irt.common.jobs.Constants.CoreRoutes.CTT_SYNCHRONIZATION_SCHEDULER_ROUTE;
import static com.garravan.irt.common.jobs.utils.SchedulerUtils.parseCronExpression;
import static com.garravan.irt.common.jobs.utils.SchedulerUtils.purgeQueue;
import static org.apache.camel.LoggingLevel.INFO;
import static org.apache.camel.LoggingLevel.WARN;

@Service
@Slf4j
public class TrackedObjectsSynchronizationProcessScheduler {

    private final OrganizationDao organizationDao;
    private final PropertyDao propertyDao;
    private final AgentDao agentDao;
    private final CamelContext camelContext;
    /**
     * Shared by the idempotent consumer of every scheduler route this class builds, so a jobRunId
     * stored once is treated as a duplicate by any route that reuses it.
     */
    private final HazelcastIdempotentRepository repository;

    public TrackedObjectsSynchronizationProcessScheduler(
        OrganizationDao organizationDao,
        PropertyDao propertyDao,
        AgentDao agentDao,
        CamelContext camelContext,
        @Qualifier("cttSynchronizationIdempotentRepository") HazelcastIdempotentRepository repository
    ) {
        this.organizationDao = organizationDao;
        this.propertyDao = propertyDao;
        this.agentDao = agentDao;
        this.camelContext = camelContext;
        this.repository = repository;
    }

    @PostConstruct
    private void initialize() {
        List<String> organizationIds = organizationDao.getActiveOrganizationIds();
        for (String organizationId : organizationIds) {
            // A failure for one organization is logged without its exception, and the loop goes on
            // to the next organization, so startup is not aborted.
            try {
                AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
                agentSearchCriteria.setPlatforms(Platform.getAvailablePlatformsForCttSynchronization());
                List<Agent> agents = agentDao.searchByCriteria(agentSearchCriteria);

                for (Agent agent : agents) {
                    // Decentral adapter engine agents get no scheduler route from this startup
                    // pass.
                    if (agent.getDeserializedAdditionalData().isDecentralAdapterEngine()) {
                        continue;
                    }

                    updateSynchronizationSchedulerRoute(agent);
                }
            } catch (Exception e) {
                log.error("Cannot initialize Synchronization Scheduler Route for organization {}", organizationId);
            }
        }
    }

    public void updateSynchronizationSchedulerRoute(Agent agent) {
        String agentId = agent.getId();
        Agent.AdditionalData deserializedAdditionalData = agent.getDeserializedAdditionalData();

        // An agent without additional data is left as it is: its existing route is neither removed
        // nor replaced.
        if (deserializedAdditionalData != null) {
            // Removal runs before the enabled check, so turning automatic synchronization off
            // removes the route. An ApplicationException from cancelScheduling is not caught here
            // and goes to the caller.
            cancelScheduling(agentId);

            if (!deserializedAdditionalData.isAutomaticCttSynchronizationEnabled()) {
                return;
            }

            String cronExpression = deserializedAdditionalData.getSynchronizationCronExpression();
            if (StringUtils.isBlank(cronExpression)) {
                // default: every two hours at minute 30
                cronExpression = "0 30 */2 * * *";
            }
            // The result is checked by Quartz before it is used.
            cronExpression = parseCronExpression(cronExpression);
            try {
                // An invalid expression throws ParseException, so no route is added and only a log
                // entry remains. Failures from addRoutes are also logged, so this block never
                // throws.
                CronExpression.validateExpression(cronExpression);
                camelContext.addRoutes(createCttSynchronizationScheduledRouter(agent, cronExpression));
            } catch (ParseException e) {
                log.error(String.format("Cannot parse cronExpression %s", cronExpression), e);
            } catch (Exception e) {
                log.error("Cannot update route: ", e);
            }
        }
    }

    private void cancelScheduling(String agentId) {
        try {
            // Must match the id set in createCttSynchronizationScheduledRouter, or the old route
            // would be missed and adding the new one could clash.
            String routeId = CTT_SYNCHRONIZATION_SCHEDULER_ROUTE.routeId + "-" + agentId;
            if (camelContext.getRoute(routeId) == null) {
                log.trace("Route with id {} doesn't exist", routeId);
                return;
            }

            purgeQueue(camelContext, camelContext.getEndpointRegistry(), CTT_SYNCHRONIZATION_ROUTE.routeId);
            camelContext.getRouteController().stopRoute(routeId, 60, TimeUnit.SECONDS);
            // removeRoute returns false when Camel does not remove the route, which is reported as
            // an error rather than ignored.
            if (!camelContext.removeRoute(routeId)) {
                throw new IllegalStateException(String.format("Couldn't remove route %s.", routeId));
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag that the caught exception cleared, so callers can still
            // see the interruption.
            Thread.currentThread().interrupt();
            log.error("InterruptedException occurred while canceling scheduling", ex);
            throw new ApplicationException("InterruptedException occurred while canceling scheduling", ex);
        } catch (Exception ex) {
            throw new ApplicationException("Error occurred while cancelling scheduling: " + ex.getMessage(), ex);
        }
    }

    private RouteBuilder createCttSynchronizationScheduledRouter(Agent agent, String cronExpression) {
        return new RouteBuilder() {
            public void configure() {

                final String agentId = agent.getId();
                FastDateFormat dateFormat = FastDateFormat.getInstance("yyyyMMddHHmm");
                fromF(StringUtils.replace(CTT_SYNCHRONIZATION_SCHEDULER_ROUTE.sourceChannel, "?", "-" + agentId + "?"), cronExpression.replaceAll("\\s", "+"))
                    .routeId(CTT_SYNCHRONIZATION_SCHEDULER_ROUTE.routeId + "-" + agentId)
                    .setHeader("agentId", simple(agentId))
                    .setHeader("organizationId", simple(agent.getOrganizationId()))
                    .setHeader("processAutomaticCttSynchronizationForcibly", simple(String.valueOf(agent.getDeserializedAdditionalData().isProcessAutomaticCttSynchronizationForcibly()), Boolean.class))
                    .setHeader("initializeExternalizedParametersOfDeployedIFlows", simple(String.valueOf(agent.getDeserializedAdditionalData().isInitializeExternalizedParametersOfDeployedIFlows()), Boolean.class))
                    .setHeader("skipSynchronizationOfDataTypesByDefault", simple(String.valueOf(propertyDao.isSkipSynchronizationOfDataTypesByDefault(agent.getOrganizationId(), false)), Boolean.class))
                    .process(exchange ->
                            exchange.getIn().setHeader("jobRunId", String.format("%s-%s", agentId, dateFormat.format(exchange.getIn().getHeader("fireTime")))))
                    .log(INFO, log, "Started scheduled synchronization for agent ${header.agentId} " +
                        "at ${header.fireTime}, jobRunId: ${header.jobRunId}")
                    .setHeader("synchronizationRequest")
                    .method("trackedObjectsSynchronizationService", "createDefaultRequest")
                    // the same job run is processed only once across instances
                    .idempotentConsumer(simple("${header.jobRunId}"), repository)
                    .delay(50L).syncDelayed()
                    .end()
                    .doTry()
                        .to(CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel)
                    .doCatch(Throwable.class)
                        .log(WARN, log, "Scheduled ctt synchronization failed. Cause: ${exchangeProperty.CamelExceptionCaught.message}.")
                    .end();
            }
        };
    }

}

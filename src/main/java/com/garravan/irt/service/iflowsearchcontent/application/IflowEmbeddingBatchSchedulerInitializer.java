/*
 * Registers three Camel timer routes at startup that periodically start embedding batch creation,
 * batch polling and batch cleanup. The routes are registered only on non-cloud deployments that
 * have an API key configured and use a PostgreSQL database. Any routes already registered under
 * the same ids are stopped and removed first, so running the initialization again replaces them
 * instead of duplicating them. Each route only logs at debug level and calls one service method,
 * and that service does the actual work.
 */
package com.garravan.irt.service.iflowsearchcontent.application;

import com.garravan.irt.common.model.enumeration.DeploymentType;

import jakarta.annotation.PostConstruct;

import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.CamelContext;
import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class IflowEmbeddingBatchSchedulerInitializer {

    /**
     * Compared with the CLOUD deployment title; a match turns off all three schedulers.
     */
    @Value("${irt.deployment-type}")
    private String deploymentType;

    /**
     * Defaults to an empty string when the property is missing, and a blank key keeps the
     * schedulers off.
     */
    @Value("${irt.ctt.cpi.bpmn-search.api-key:}")
    private String apiKey;

    /**
     * Defaults to an empty string; only a value equal to postgresql, ignoring case, lets the
     * schedulers start.
     */
    @Value("${irt.db.type:}")
    private String databaseType;

    private static final String batchInitRouteId = "iflowEmbeddingBatchInitRoute";
    private static final String batchPollingRouteId = "iflowEmbeddingBatchPollingRoute";

    /**
     * Fixed-rate timers: batch creation fires every 120000 ms (2 minutes) and polling fires every
     * 60000 ms (1 minute).
     */
    private static final String batchInitSource = "timer://iflowEmbeddingBatchInitTimer?fixedRate=true&period=120000";
    private static final String batchPollingSource = "timer://iflowEmbeddingBatchPollingTimer?fixedRate=true&period=60000";

    private static final String batchCleanupRouteId = "iflowEmbeddingBatchCleanupRoute";
    /**
     * Cleanup fires every 86400000 ms, which is once every 24 hours.
     */
    private static final String batchCleanupSource = "timer://iflowEmbeddingBatchCleanupTimer?fixedRate=true&period=86400000";
    private final CamelContext camelContext;
    private final IflowEmbeddingCreationBatchService iflowEmbeddingCreationBatchService;
    private final IflowEmbeddingPollBatchService iflowEmbeddingPollBatchService;
    private final IflowEmbeddingBatchCleanupService iflowEmbeddingBatchCleanupService;

    @PostConstruct
    public void initializeSchedulers() {
        if (isInitializationOfEmbeddingsNotAllowed()) {
            return;
        }

        // Removing routes with these ids first keeps addRoutes from meeting a duplicate route id
        // if initialization runs again in the same CamelContext.
        cancelScheduling(batchInitRouteId);
        cancelScheduling(batchPollingRouteId);
        cancelScheduling(batchCleanupRouteId);

        // A failure while adding a route is only logged with its message, so the bean still
        // starts, and any routes added before the failure stay registered.
        try {
            camelContext.addRoutes(createBatchInitRouter());
            camelContext.addRoutes(createBatchPollingRouter());
            camelContext.addRoutes(createBatchCleanupRouter());
        } catch (Exception exception) {
            log.error("Scheduler initialization failed: {}", exception.getMessage());
        }
    }

    private RouteBuilder createBatchInitRouter() {
        return new RouteBuilder() {
            @Override
            public void configure() {
                from(batchInitSource)
                        .routeId(batchInitRouteId)
                        .log(LoggingLevel.DEBUG, log, "Starting embedding batch creation")
                        .process(exchange -> iflowEmbeddingCreationBatchService.createIflowEmbeddingCreationBatches())
                        .end();
            }
        };
    }

    private RouteBuilder createBatchPollingRouter() {
        return new RouteBuilder() {
            @Override
            public void configure() {
                from(batchPollingSource)
                        .routeId(batchPollingRouteId)
                        .log(LoggingLevel.DEBUG, log, "Starting embedding batch polling")
                        .process(exchange -> iflowEmbeddingPollBatchService.pollIflowEmbeddingCreationBatches())
                        .end();
            }
        };
    }

    private RouteBuilder createBatchCleanupRouter() {
        return new RouteBuilder() {
            @Override
            public void configure() {
                from(batchCleanupSource)
                        .routeId(batchCleanupRouteId)
                        .log(LoggingLevel.DEBUG, log, "Starting embedding batch cleanup")
                        .process(exchange -> iflowEmbeddingBatchCleanupService.deleteCompletedBatchesOlderThanOneDay())
                        .end();
            }
        };
    }

    private void cancelScheduling(String routeId) {
        try {
            if (camelContext.getRoute(routeId) == null) {
                return;
            }
            camelContext.getRouteController().stopRoute(routeId, 60L, TimeUnit.SECONDS);
            camelContext.removeRoute(routeId);
        } catch (InterruptedException ex) {
            // Sets the interrupt flag again before wrapping the exception, so code further up the
            // stack can still see that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new RuntimeException(ex);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Returns true, meaning skip, when the deployment is cloud, the API key is blank, or the
     * database type is not postgresql. For example, a non-cloud deployment with a key and database
     * type "PostgreSQL" returns false.
     */
    private boolean isInitializationOfEmbeddingsNotAllowed() {
        if (DeploymentType.CLOUD.getTitle().equals(deploymentType)) {
            return true;
        }
        if (StringUtils.isBlank(apiKey)) {
            return true;
        }
        return !"postgresql".equalsIgnoreCase(databaseType);
    }

}

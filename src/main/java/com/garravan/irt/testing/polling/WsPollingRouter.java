/*
 * Camel routes that start web-service polling and run it per agent and per integration object. A
 * cron-triggered route and a SEDA-triggered route build global polling requests through the
 * wsPollingService bean and pass the unfinished ones on. A core channel route prepares a request
 * from its incoming body. The global route splits a request into agent requests and polls each
 * agent's integration objects on the pollingRequestsPool executor. It then aggregates and merges
 * the results per agent and ends with a summarizing bean call on the global request.
 */
package com.garravan.irt.testing.polling;

import com.garravan.irt.common.jobs.Constants;

import lombok.NoArgsConstructor;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Component;

import static org.apache.camel.builder.PredicateBuilder.not;

@Component
@NoArgsConstructor
public class WsPollingRouter extends RouteBuilder {

    @Override
    public void configure() {
        // The Quartz cron fires at second 25 of every minute. The bean returns a collection of
        // global requests, and each one is split out and sent to the preparation route on its own.
        from("quartz://delayedPolling?cron=25+*+*+*+*+?")
                .routeId("delayedPollingRouterId")
                .bean("wsPollingService", "prepareGlobalPollingRequestsBasedOnDelayedPollingEntities")
                .split(body())
                .to("direct:prepareAutomaticMessagesPollingRequests")
                .end();

        // purgeWhenStopping drops queued messages on shutdown. Each message waits 2 seconds on the
        // consumer thread, because syncDelayed blocks, before the request is prepared. A null
        // result ends the exchange here.
        from("seda:startAutomaticMessagesPolling?purgeWhenStopping=true")
                .routeId("startAutomaticMessagesPollingRoute")
                .delay(2000)
                .syncDelayed()
                .end()
                .bean("wsPollingService", "prepareAutomaticMessagesPollingRequest")
                .choice()
                    .when(simple("${body} != null"))
                    .to("direct:prepareAutomaticMessagesPollingRequests")
                .endChoice()
                .end();

        // Only requests whose finished flag is false go on to the global polling route; finished
        // ones are logged and dropped.
        from("direct:prepareAutomaticMessagesPollingRequests")
                .routeId("prepareAutomaticMessagesPollingRequestsRoute")
                .log(LoggingLevel.INFO, log, "Preparing automatic messages polling: ${body}")
                .choice()
                    .when(not(simple("${body.finished}")))
                    .to(Constants.CoreRoutes.WS_POLLING_GLOBAL_ROUTE.sourceChannel)
                .endChoice()
                .otherwise()
                    .log(LoggingLevel.INFO, log, "Polling ${body.pollingRequestId} will not be processed, because it's finished.")
                .endChoice()
                .end();

        // Prepares the request from the incoming body first, then applies the same finished check
        // before handing it to the global route.
        from(Constants.CoreRoutes.WS_POLLING_PREPARE_GLOBAL_POLLING_REQUEST_ROUTE.sourceChannel)
                .routeId(Constants.CoreRoutes.WS_POLLING_PREPARE_GLOBAL_POLLING_REQUEST_ROUTE.routeId)
                .startupOrder(Constants.CoreRoutes.WS_POLLING_PREPARE_GLOBAL_POLLING_REQUEST_ROUTE.order)
                .log(LoggingLevel.INFO, log, "Preparing CheckMessagesRequest: ${body}")
                .bean("wsPollingService", "prepareGlobalPollingRequest")
                .choice()
                    .when(not(simple("${body.finished}")))
                    .to(Constants.CoreRoutes.WS_POLLING_GLOBAL_ROUTE.sourceChannel)
                .endChoice()
                .otherwise()
                    .log(LoggingLevel.INFO, log, "Polling ${body.pollingRequestId} will not be processed, because it's finished.")
                .endChoice()
                .end();

        // Setting an executor service on the inner split makes the integration-object polls run in
        // parallel. The agent's aggregate and merge beans run only after that split has completed.
        // The outer split over agents runs sequentially, and once it ends the summarizing step
        // receives the original global request.
        from(Constants.CoreRoutes.WS_POLLING_GLOBAL_ROUTE.sourceChannel)
                .routeId(Constants.CoreRoutes.WS_POLLING_GLOBAL_ROUTE.routeId)
                .startupOrder(Constants.CoreRoutes.WS_POLLING_GLOBAL_ROUTE.order)
                .log(LoggingLevel.INFO, log, "Starting global polling request with id ${header.globalPollingRequestId}")
                .split(simple("${body.agentPollingRequests}"))
                    .log(LoggingLevel.INFO, log, "Starting polling request for agent ${body}")
                    .split(simple("${body.getIntegrationObjectPollingRequestIds}"))
                    .executorService("pollingRequestsPool")
                        .log(LoggingLevel.INFO, log, "Starting polling request for integration object ${body}")
                        .bean("wsPollingService", "pollingForIntegrationObjects")
                    .end()
                    .bean("wsPollingService", "aggregateResultsForAgentPollingRequest")
                    .bean("wsPollingService", "mergeResultsForAgentPollingRequest")
                    .log(LoggingLevel.INFO, log, "Polling request for agent ${body} is finished.")
                .end()
                .log(LoggingLevel.INFO, log, "Summarizing polling results for global polling request ${body.pollingRequestId}.")
                .bean("wsPollingService", "summarizePollingResultsAndUpdateGlobalRequestInTheMap")
                .log(LoggingLevel.INFO, log, "Global polling request ${body.pollingRequestId} is finished.");
    }
}

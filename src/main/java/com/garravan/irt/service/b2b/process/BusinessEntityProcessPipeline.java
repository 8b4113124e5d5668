/*
 * Defines the Camel routes that carry a business entity process from its entry step, through a
 * hand-off to Ctt synchronization, to a completed or failed finish. Entry routes run the service
 * beans, replace the body with a synchronization request and pass it to the synchronization
 * filtering route. When synchronization reports back on the post-synchronization route, the
 * process id is recovered from the event and the finish route marks the process completed. All
 * routes rely on the "processId" header to reach the shared context in
 * BusinessEntityProcessManager.
 */
package com.garravan.irt.service.b2b.process;

import com.garravan.irt.common.jobs.Constants;

import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Service;

/**
 * Camel routes of the business entity processes.
 * Each entry route runs its steps inside doTry; on any exception the failed route id is stored
 * in the "failedRoute" header and the exchange is sent to the failure route, which finishes the process.
 */
@Slf4j
@Service
@NoArgsConstructor
public class BusinessEntityProcessPipeline extends RouteBuilder {

    /**
     * seda endpoints queue the exchange and process it on a separate consumer thread, so the
     * sender returns before the work runs; purgeWhenStopping discards exchanges still queued when
     * the route stops.
     */
    public static final String BUSINESS_ENTITY_DELETION_ROUTE = "seda:businessEntityDeletionRoute?purgeWhenStopping=true";
    public static final String BUSINESS_ENTITY_CREATION_ROUTE = "seda:businessEntityCreationRoute?purgeWhenStopping=true";
    public static final String COMMUNICATIONS_CREATION_ROUTE = "seda:communicationsCreationRoute?purgeWhenStopping=true";
    public static final String DESTINATION_ROUTE_AFTER_POST_SYNCHRONIZATION = "seda:finishBusinessEntityProcessAfterPostSynchronizationRoute?purgeWhenStopping=true";
    /**
     * A direct endpoint runs in the caller's thread on the same exchange, so the caught exception
     * is still available when the error message is built.
     */
    public static final String FINISH_BUSINESS_ENTITY_PROCESS_WITH_FAILURE_ROUTE = "direct:finishBusinessEntityProcessAfterFailureRoute";
    public static final String FINISH_BUSINESS_ENTITY_PROCESS_ROUTE = "seda:finishBusinessEntityProcessRoute?purgeWhenStopping=true";

    @Override
    public void configure() throws Exception {
        // Order matters: uniqueness is checked before creation, and
        // preparePostSynchronizationRequest then replaces the body with the synchronization
        // request whose agentId feeds the "agentId" header.
        from(BUSINESS_ENTITY_CREATION_ROUTE)
            .routeId("businessEntityCreationRoute")
            .doTry()
                .bean("businessEntityCreationService", "validateBusinessEntityUniqueness")
                .bean("businessEntityCreationService", "createBusinessEntity")
                .bean("businessEntityProcessSynchronizationService", "preparePostSynchronizationRequest")
                .setHeader("agentId", simple("${body.agentId}"))
                .setHeader("synchronizationRequest", body())
                .to(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel)
            .endDoTry()
            .doCatch(Exception.class)
                .setHeader("failedRoute", simple("${routeId}"))
                .to(FINISH_BUSINESS_ENTITY_PROCESS_WITH_FAILURE_ROUTE)
            .end();
        // Same shape as the creation route, with deletion as the only service step.
        from(BUSINESS_ENTITY_DELETION_ROUTE)
            .routeId("businessEntityDeletionRoute")
            .doTry()
                .bean("businessEntityDeletionService", "deleteBusinessEntity")
                .bean("businessEntityProcessSynchronizationService", "preparePostSynchronizationRequest")
                .setHeader("agentId", simple("${body.agentId}"))
                .setHeader("synchronizationRequest", body())
                .to(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel)
            .endDoTry()
            .doCatch(Exception.class)
                .setHeader("failedRoute", simple("${routeId}"))
                .to(FINISH_BUSINESS_ENTITY_PROCESS_WITH_FAILURE_ROUTE)
            .end();
        // Same shape as the creation route, with communications creation as the only service step.
        from(COMMUNICATIONS_CREATION_ROUTE)
            .routeId("communicationsCreationRoute")
            .doTry()
                .bean("communicationsCreationService", "createCommunications")
                .bean("businessEntityProcessSynchronizationService", "preparePostSynchronizationRequest")
                .setHeader("agentId", simple("${body.agentId}"))
                .setHeader("synchronizationRequest", body())
                .to(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel)
            .endDoTry()
            .doCatch(Exception.class)
                .setHeader("failedRoute", simple("${routeId}"))
                .to(FINISH_BUSINESS_ENTITY_PROCESS_WITH_FAILURE_ROUTE)
            .end();
        // The incoming body is the synchronization finished event; it is copied to a header first
        // because fetchProcessId binds it from that header. The "processId" header is rebuilt from
        // the event, which carries the id set by preparePostSynchronizationRequest. If the
        // synchronization check throws, the exchange ends in the failure route instead of the
        // finish route.
        from(DESTINATION_ROUTE_AFTER_POST_SYNCHRONIZATION)
            .routeId("finishBusinessEntityProcessAfterPostSynchronizationRoute")
            .setHeader("synchronizationFinishedEvent", body())
            .doTry()
                .setHeader("processId").method("businessEntityProcessSynchronizationService", "fetchProcessId")
                .bean("trackedObjectsSynchronizationService", "checkIfSynchronizationIsNotFailed")
                .to(FINISH_BUSINESS_ENTITY_PROCESS_ROUTE)
            .endDoTry()
            .doCatch(Exception.class)
                .setHeader("failedRoute", simple("${routeId}"))
                .to(FINISH_BUSINESS_ENTITY_PROCESS_WITH_FAILURE_ROUTE)
            .end();
        // With no "errorMessage" header the finalizer marks the process COMPLETED and returns the
        // context as the new body, which is why the log reads processTitle from the body.
        from(FINISH_BUSINESS_ENTITY_PROCESS_ROUTE)
            .routeId("finishBusinessEntityProcessRoute")
            .doTry()
                .bean("businessEntityProcessFinalizer", "finishBusinessEntityProcessIfRegistered")
                .log(LoggingLevel.INFO, log, "${body.processTitle} is finished")
            .endDoTry()
            .doCatch(Exception.class)
                .setHeader("failedRoute", simple("${routeId}"))
                .to(FINISH_BUSINESS_ENTITY_PROCESS_WITH_FAILURE_ROUTE)
        .end();
        // The errorMessage header is never blank here, so the finalizer marks the process FAILED
        // and stores this text, including the failing route id and the stack trace.
        from(FINISH_BUSINESS_ENTITY_PROCESS_WITH_FAILURE_ROUTE)
            .routeId("finishBusinessEntityProcessAfterFailureRoute")
            .setHeader("errorMessage", simple("Unexpected error occurred in ${header.failedRoute}. Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}"))
            .log(LoggingLevel.ERROR, log, "${header.errorMessage}").bean("businessEntityProcessFinalizer", "finishBusinessEntityProcessIfRegistered");
    }
}

/*
 * Chains an agreement action process through Camel endpoints. The event of a finished initial
 * synchronization starts the action. The action route then requests a post synchronization, whose
 * event leads to the finish, where the finalizer closes the context. Each stage catches its own
 * exceptions, stores its route id in a header and passes the exchange to the failure route. The
 * failure route builds an error message and finishes the process as failed. Seda endpoints queue
 * their messages, so the sender does not wait for the next stage.
 */
package com.garravan.irt.service.agreement.process;

import com.garravan.irt.common.jobs.Constants;

import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Service;

/**
 * Camel routes of the agreement action processes: the action itself (after the initial
 * synchronization or straight away), the post synchronization and the finish. On any exception
 * the failed route id goes into the "failedRoute" header and the process is finished as failed.
 */
@Slf4j
@Service
@NoArgsConstructor
public class AgreementActionProcessPipeline extends RouteBuilder {

    /**
     * purgeWhenStopping drops any messages still queued when the endpoint stops.
     */
    public static final String AGREEMENT_ACTION_PROCESS_ROUTE = "seda:agreementActionProcess?purgeWhenStopping=true";
    /**
     * A direct endpoint runs in the caller's thread. The failure route therefore sees the exchange
     * and the caught exception of the route that failed.
     */
    public static final String FINISH_AGREEMENT_ACTION_PROCESS_WITH_FAILURE_ROUTE = "direct:finishAgreementActionProcessAfterFailureRoute";
    public static final String FINISH_AGREEMENT_ACTION_PROCESS_ROUTE = "seda:finishAgreementActionProcessRoute?purgeWhenStopping=true";

    @Override
    public void configure() throws Exception {
        // The event is kept in a header because the check bean may replace the body. The body is
        // restored from that header before the process is retrieved.
        from(AgreementActionProcessSynchronizationService.DESTINATION_ROUTE_AFTER_INITIAL_SYNCHRONIZATION)
            .routeId("startAgreementActionManagementAfterInitialSynchronizationRoute")
            .setHeader("synchronizationFinishedEvent", body())
            .doTry()
                .setHeader("processId").method("agreementActionProcessSynchronizationService", "fetchRequestId")
                .bean("trackedObjectsSynchronizationService", "checkIfSynchronizationIsNotFailed")
                .setBody(header("synchronizationFinishedEvent"))
                .bean("agreementActionProcessSynchronizationService", "retrieveAgreementActionProcessAfterInitialSynchronization")
                .to(AGREEMENT_ACTION_PROCESS_ROUTE)
            .endDoTry()
            .doCatch(Exception.class)
                .setHeader("failedRoute", simple("${routeId}"))
                .to(FINISH_AGREEMENT_ACTION_PROCESS_WITH_FAILURE_ROUTE)
            .end();
        // The body is the registered context; the post synchronization is requested for it and
        // its finished event comes back to the post synchronization destination.
        from(AGREEMENT_ACTION_PROCESS_ROUTE)
            .routeId("agreementActionProcessRoute")
            .setHeader("processId", simple("${body.requestId}"))
            .setHeader("requestId", simple("${body.requestId}"))
            .doTry()
                .bean("agreementActionManagementService", "performAgreementAction")
                .bean("agreementActionProcessSynchronizationService", "preparePostSynchronizationRequest")
                .setHeader("agentId", simple("${body.agentId}"))
                .setHeader("synchronizationRequest", body())
                .to(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel)
            .endDoTry()
            .doCatch(Exception.class)
                .setHeader("failedRoute", simple("${routeId}"))
                .to(FINISH_AGREEMENT_ACTION_PROCESS_WITH_FAILURE_ROUTE)
            .end();
        // Handles the post synchronization event like the first route: the request id becomes
        // processId and the check runs. The exchange then goes to the finish route, where the
        // finalizer reads only the processId header.
        from(AgreementActionProcessSynchronizationService.DESTINATION_ROUTE_AFTER_POST_SYNCHRONIZATION)
            .routeId("finishAgreementActionManagementAfterPostSynchronizationRoute")
            .setHeader("synchronizationFinishedEvent", body())
            .doTry()
                .setHeader("processId").method("agreementActionProcessSynchronizationService", "fetchRequestId")
                .bean("trackedObjectsSynchronizationService", "checkIfSynchronizationIsNotFailed")
                .to(FINISH_AGREEMENT_ACTION_PROCESS_ROUTE)
            .endDoTry()
            .doCatch(Exception.class)
                .setHeader("failedRoute", simple("${routeId}"))
                .to(FINISH_AGREEMENT_ACTION_PROCESS_WITH_FAILURE_ROUTE)
            .end();
        // If the finalizer itself fails, the failure route calls it again, this time with an error
        // message.
        from(FINISH_AGREEMENT_ACTION_PROCESS_ROUTE)
            .routeId("finishAgreementActionProcessRoute")
            .doTry()
                .bean("agreementActionProcessFinalizer", "finishAgreementActionProcessIfRegistered")
                .log(LoggingLevel.INFO, log, "${body.processTitle} is finished")
            .endDoTry()
            .doCatch(Exception.class)
                .setHeader("failedRoute", simple("${routeId}"))
                .to(FINISH_AGREEMENT_ACTION_PROCESS_WITH_FAILURE_ROUTE)
            .end();
        // The errorMessage header set here is what makes the finalizer choose FAILED. It names the
        // failed route and carries the caught exception's message and stack trace.
        from(FINISH_AGREEMENT_ACTION_PROCESS_WITH_FAILURE_ROUTE)
            .routeId("finishAgreementActionProcessAfterFailureRoute")
            .setHeader("errorMessage", simple("Unexpected error occurred in ${header.failedRoute}. Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}"))
            .log(LoggingLevel.ERROR, log, "${header.errorMessage}")
            .bean("agreementActionProcessFinalizer", "finishAgreementActionProcessIfRegistered");
    }
}

/*
 * Defines four Camel routes for creating one transport. A request on the SEDA create route is
 * registered by the transportService bean and then passed to the direct perform route, which runs
 * four service steps in a fixed order in the same exchange. If any step throws
 * ObjectNotFoundException, synchronization requests are built and each one is sent to the
 * synchronization filtering route. Any other exception is logged, and the update is completed with
 * the error message in a header. A later synchronization result arrives on the
 * again-after-synchronization route, which rebuilds the request headers from the result's body and
 * enters the perform route again.
 */
package com.garravan.irt.devops.transport.creationprocess;

import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.jobs.Constants;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Service;

/**
 * Routes of the transport creation: register the request, create the transport and its stored
 * data, and finish. When source objects are missing in the tool, the source system is
 * synchronized once and the creation is tried again after the synchronization.
 */
@Slf4j
@Service
public class TransportCreationPipeline extends RouteBuilder {

    /**
     * SEDA endpoints queue exchanges and hand them to their consumer asynchronously;
     * purgeWhenStopping drops whatever is still queued when the route stops.
     */
    public static final String CREATE_TRANSPORT_ROUTE = "seda:createTransport?purgeWhenStopping=true";
    static final String PERFORM_TRANSPORT_CREATION_ROUTE = "direct:performTransportCreation";
    static final String CREATION_AGAIN_AFTER_SYNCHRONIZATION_ROUTE = "seda:performTransportCreationAgainAfterSynchronization?purgeWhenStopping=true";
    static final String FINISH_START_TRANSPORTS_OPERATION_ROUTE = "seda:finishStartTransportsOperationAfterTransportsCreation?purgeWhenStopping=true";

    @Override
    public void configure() {
        // Registration must come first, because the perform route is also reached from the retry
        // route, which skips it.
        from(CREATE_TRANSPORT_ROUTE)
            .routeId("createTransportRoute")
            .bean("transportService", "registerNewTransportCreationProcess")
            .to(PERFORM_TRANSPORT_CREATION_ROUTE);

        // errorMessage is removed first, so a retry does not start with an old error. With
        // ObjectNotFoundException, the list returned by createSynchronizationRequests is split,
        // and each element is sent with its own agentId and with batchMode false. Other failures
        // still call completeTransportUpdate, now with the errorMessage header set.
        from(PERFORM_TRANSPORT_CREATION_ROUTE)
            .routeId("performTransportCreationRoute")
            .removeHeader("errorMessage")
            .doTry()
                .bean("transportService", "createOrUpdateTransport")
                .bean("transportService", "saveTransportConfigurationsForObjectVersionsInTransport")
                .bean("transportService", "buildAndSaveAgreementsArchive")
                .bean("transportService", "completeTransportUpdate")
            .endDoTry()
            .doCatch(ObjectNotFoundException.class)
                .setHeader("errorMessage", simple("${exception.message}"))
                .bean("transportService", "createSynchronizationRequests")
                .split(body())
                    .setHeader("agentId", simple("${body.agentId}"))
                    .setHeader("synchronizationRequest", body())
                    .setHeader("batchMode", constant(false))
                    .to(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel)
                .end()
                .endDoTry()
            .doCatch(Exception.class)
                .setHeader("errorMessage", simple("${exception.message}"))
                .log(LoggingLevel.ERROR, log, "Creation of transport ${header.requestId} failed: ${header.errorMessage}")
                .bean("transportService", "completeTransportUpdate")
            .end();

        // The headers that the perform steps read are taken from the body that
        // processSynchronizationResult returns, because this exchange does not carry the original
        // request headers.
        from(CREATION_AGAIN_AFTER_SYNCHRONIZATION_ROUTE)
            .routeId("performTransportCreationAgainAfterSynchronizationRoute")
            .bean("transportService", "processSynchronizationResult")
            .setHeader("requestId", simple("${body.requestId}"))
            .setHeader("organizationId", simple("${body.organizationId}"))
            .setHeader("currentUserName", simple("${body.currentUserName}"))
            .setHeader("currentUserEmail", simple("${body.currentUserEmail}"))
            .to(PERFORM_TRANSPORT_CREATION_ROUTE);

        // Finished creations arriving here are counted into their start-transports operation.
        from(FINISH_START_TRANSPORTS_OPERATION_ROUTE)
            .routeId("finishStartTransportsOperationAfterTransportsCreationRoute")
            .bean("createTransportsProcessApi", "registerFinishedTransportCreation");
    }
}

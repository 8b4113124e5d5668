/*
 * Camel routes that move a transport process through its stages. After an initial synchronization
 * finishes, a failed synchronization ends every waiting process. Otherwise the processes whose
 * initial synchronizations are all done get updated object versions and are split onto the SEDA
 * execute route. The execute and finish routes call the executor and finalizer beans and send any
 * exception, with its message in the errorMessage header, to the direct failure route. A failed
 * post synchronization is only logged, and the affected processes still finish normally.
 */
package com.garravan.irt.devops.transport.transportprocess.process;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Service;

/**
 * Routes of the transport processes: after the initial synchronization the process is executed,
 * after the post synchronization it is finished. A failing step finishes the process as failed.
 */
@Slf4j
@Service
public class TransportProcessPipeline extends RouteBuilder {

    /**
     * SEDA endpoints run the step on a separate consumer thread from the sender. purgeWhenStopping
     * drops processes still queued when the endpoint stops.
     */
    public static final String EXECUTE_TRANSPORT_PROCESS_ROUTE = "seda:executeTransportProcess?purgeWhenStopping=true";
    public static final String FINISH_TRANSPORT_PROCESS_ROUTE = "seda:finishTransportProcess?purgeWhenStopping=true";
    static final String FINISH_TRANSPORT_PROCESS_WITH_FAILURE_ROUTE = "direct:finishTransportProcessWithFailure";

    @Override
    public void configure() {
        // The event is saved in a header because the bean steps replace the body. The catch block
        // reads it again when it ends the processes of a failed synchronization.
        from(TransportProcessSynchronizationService.DESTINATION_ROUTE_AFTER_INITIAL_SYNCHRONIZATION)
            .routeId("performTransportAfterInitialSynchronizationRoute")
            .setHeader("synchronizationFinishedEvent", body())
            .doTry()
                .bean("trackedObjectsSynchronizationService", "checkIfSynchronizationIsNotFailed")
                .bean("transportProcessSynchronizationService", "extractTransportProcessesThatHaveAllRequiredInitialSynchronizationsCompleted")
                // Returns nothing, so the list of processes stays the body.
                .bean("transportProcessSynchronizationService", "updateTrackedObjectVersionsAfterInitialSynchronization")
            .endDoTry()
            .doCatch(Exception.class)
                .setHeader("errorMessage", simple("${exception.message}"))
                .log(LoggingLevel.ERROR, log, "Initial synchronization of transport processes failed: ${header.errorMessage}")
                .bean("transportProcessFinalizer", "finishTransportProcessesOfFailedSynchronization")
                .stop()
            .end()
            .split(body())
                .to(EXECUTE_TRANSPORT_PROCESS_ROUTE)
            .end();

        // The processId header is set before execution because the failure route and
        // finishTransportProcessWithFailure read it, while the body may no longer be the process
        // after an exception.
        from(EXECUTE_TRANSPORT_PROCESS_ROUTE)
            .routeId("executeTransportProcessRoute")
            .setHeader("processId", simple("${body.requestId}"))
            .doTry()
                .bean("transportProcessExecutor", "execute")
            .endDoTry()
            .doCatch(Exception.class)
                .setHeader("errorMessage", simple("${exception.message}"))
                .to(FINISH_TRANSPORT_PROCESS_WITH_FAILURE_ROUTE)
            .end();

        // The body is reset to the saved event before extraction, so extraction sees the event
        // whether or not the check threw. A failure here only adds a warning log.
        from(TransportProcessSynchronizationService.DESTINATION_ROUTE_AFTER_POST_SYNCHRONIZATION)
            .routeId("finishTransportAfterPostSynchronizationRoute")
            .setHeader("synchronizationFinishedEvent", body())
            .doTry()
                .bean("trackedObjectsSynchronizationService", "checkIfSynchronizationIsNotFailed")
            .endDoTry()
            .doCatch(Exception.class)
                .setHeader("errorMessage", simple("${exception.message}"))
                .log(LoggingLevel.WARN, log, "Post synchronization after transport failed: ${header.errorMessage}")
            .end()
            .setBody(header("synchronizationFinishedEvent"))
            .bean("transportProcessSynchronizationService", "extractTransportProcessesThatHaveAllRequiredPostSynchronizationsCompleted")
            .split(body())
                .to(FINISH_TRANSPORT_PROCESS_ROUTE)
            .end();

        // The finish route is reached from the executor when no post synchronization is needed,
        // and from the post-synchronization route otherwise.
        from(FINISH_TRANSPORT_PROCESS_ROUTE)
            .routeId("finishTransportProcessRoute")
            .setHeader("processId", simple("${body.requestId}"))
            .doTry()
                .bean("transportProcessFinalizer", "finishTransportProcess")
                .log(LoggingLevel.INFO, log, "Transport process ${header.processId} is finished")
            .endDoTry()
            .doCatch(Exception.class)
                .setHeader("errorMessage", simple("${exception.message}"))
                .to(FINISH_TRANSPORT_PROCESS_WITH_FAILURE_ROUTE)
            .end();

        // As a direct endpoint it runs on the failing route's thread and uses its processId and
        // errorMessage headers.
        from(FINISH_TRANSPORT_PROCESS_WITH_FAILURE_ROUTE)
            .routeId("finishTransportProcessWithFailureRoute")
            .log(LoggingLevel.ERROR, log, "Transport process ${header.processId} failed: ${header.errorMessage}")
            .bean("transportProcessFinalizer", "finishTransportProcessWithFailure");
    }
}

/*
 * Defines the Camel routes that run the checks and migrations asynchronously. Each SEDA route
 * calls the service beans in order inside doTry. The check routes go straight to the finish route.
 * The migration routes first send a synchronization request; its finished event comes back on the
 * post processing route, which then finishes the process. Every doCatch stores the failing route
 * id in the failedRoute header and goes to the failure route, which builds the error message. Both
 * finish routes call migrationProcessManager.finishMigrationProcess, which reads the processId and
 * errorMessage headers.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.process;

import com.garravan.irt.common.jobs.Constants;

import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Service;

/**
 * Camel routes of the migration processes: checks, migrations of integration objects and of
 * operation mappings, the post synchronization of the migrated objects, their post processing and
 * the finish. Any exception finishes the process as failed.
 */
@Slf4j
@Service
@NoArgsConstructor
public class MigrationProcessPipeline extends RouteBuilder {

    /**
     * SEDA endpoints hand the exchange to a queue and process it on another thread, so the sender
     * does not wait for the process to end; purgeWhenStopping discards exchanges still queued when
     * the route stops.
     */
    public static final String MIGRATION_CHECK_ROUTE = "seda:migrationCheckProcess?purgeWhenStopping=true";
    public static final String OPERATION_MAPPING_MIGRATION_CHECK_ROUTE = "seda:operationMappingMigrationCheckProcess?purgeWhenStopping=true";
    public static final String MIGRATION_ROUTE = "seda:migrationProcess?purgeWhenStopping=true";
    public static final String OPERATION_MAPPING_MIGRATION_ROUTE = "seda:operationMappingMigrationProcess?purgeWhenStopping=true";
    public static final String MIGRATION_POST_PROCESSING_ROUTE = "seda:migrationPostProcessing?purgeWhenStopping=true";
    /**
     * Direct endpoints run in the calling thread, so the finish steps run inside the route that
     * sent to them.
     */
    private static final String START_POST_SYNCHRONIZATION_ROUTE = "direct:startMigrationPostSynchronization";
    private static final String FINISH_ROUTE = "direct:finishMigrationProcess";
    private static final String FINISH_WITH_FAILURE_ROUTE = "direct:finishMigrationProcessAfterFailure";

    @Override
    public void configure() throws Exception {
        from(MIGRATION_CHECK_ROUTE)
            .routeId("migrationCheckProcessRoute")
            .doTry()
                .bean("migrationService", "checkAndPrepareDataForMigration")
                .to(FINISH_ROUTE)
            .endDoTry()
            .doCatch(Exception.class)
                .setHeader("failedRoute", simple("${routeId}"))
                .to(FINISH_WITH_FAILURE_ROUTE)
            .end();

        // The body must have an operationMappingMigrationCheckRequest with a b2bMode flag; it
        // picks the B2B or the regular check.
        from(OPERATION_MAPPING_MIGRATION_CHECK_ROUTE)
            .routeId("operationMappingMigrationCheckProcessRoute")
            .doTry()
                .choice()
                    .when(simple("${body.operationMappingMigrationCheckRequest.b2bMode}"))
                        .bean("operationMappingMigrationService", "checkAndPrepareDataForB2BMigration")
                    .otherwise()
                        .bean("operationMappingMigrationService", "checkAndPrepareDataForMigration")
                .end()
                .to(FINISH_ROUTE)
            .endDoTry()
            .doCatch(Exception.class)
                .setHeader("failedRoute", simple("${routeId}"))
                .to(FINISH_WITH_FAILURE_ROUTE)
            .end();

        // Each element of the list returned by buildIFlows is uploaded. stopOnException ends the
        // split at the first failed upload and hands the exception to doCatch. Without an
        // aggregation strategy, the exchange after the split has the body it had before the split.
        from(MIGRATION_ROUTE)
            .routeId("migrationProcessRoute")
            .doTry()
                .bean("migrationService", "buildIFlows")
                .split(body())
                    .stopOnException()
                    .bean("migrationService", "uploadIFlow")
                .end()
                .bean("migrationService", "uploadPartnerDirectoryObjects")
                .bean("migrationPostProcessingService", "preparePostSynchronizationRequestForMigrationProcessContext")
                .to(START_POST_SYNCHRONIZATION_ROUTE)
            .endDoTry()
            .doCatch(Exception.class)
                .setHeader("failedRoute", simple("${routeId}"))
                .to(FINISH_WITH_FAILURE_ROUTE)
            .end();

        // The B2B branch creates or updates the iFlow and its package, deploys the main iFlow,
        // creates the B2B objects and activates the agreement, in that order, before it prepares
        // the synchronization request.
        from(OPERATION_MAPPING_MIGRATION_ROUTE)
            .routeId("operationMappingMigrationProcessRoute")
            .doTry()
                .bean("operationMappingMigrationService", "buildIFlow")
                .choice()
                    .when(simple("${body.operationMappingMigrationCheckRequest.b2bMode}"))
                        .bean("operationMappingMigrationService", "createOrUpdateIFlowAndPackage")
                        .bean("operationMappingMigrationService", "deployMainIFlow")
                        .bean("operationMappingMigrationService", "createB2BObjects")
                        .bean("operationMappingMigrationService", "activateAgreement")
                        .bean("migrationPostProcessingService", "preparePostSynchronizationRequestForB2BMigrationProcessContext")
                    .otherwise()
                        .bean("operationMappingMigrationService", "uploadIFlow")
                        .bean("migrationPostProcessingService", "preparePostSynchronizationRequestForOperationMappingMigrationProcessContext")
                .end()
                .to(START_POST_SYNCHRONIZATION_ROUTE)
            .endDoTry()
            .doCatch(Exception.class)
                .setHeader("failedRoute", simple("${routeId}"))
                .to(FINISH_WITH_FAILURE_ROUTE)
            .end();

        // The body is the synchronization request; its finished event comes back to
        // MIGRATION_POST_PROCESSING_ROUTE with the post processing data in its headers.
        from(START_POST_SYNCHRONIZATION_ROUTE)
            .routeId("startMigrationPostSynchronizationRoute")
            .setHeader("agentId", simple("${body.agentId}"))
            .setHeader("synchronizationRequest", body())
            .setBody(constant(null))
            .to(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel);

        // The finished event is kept in a header before the fetch step replaces the body. These
        // first steps run before doTry, so an exception in them does not reach the doCatch below.
        from(MIGRATION_POST_PROCESSING_ROUTE)
            .routeId("migrationPostProcessingRoute")
            .setHeader("synchronizationFinishedEvent", body())
            .bean("migrationPostProcessingService", "fetchMigrationPostProcessingDataFromSynchronizationEvent")
            .setHeader("processId", simple("${body.processId}"))
            .doTry()
                .setHeader("organizationId").method("migrationProcessManager", "getMigrationProcessAbstractContext(${header.processId})")
                .setHeader("organizationId", simple("${header.organizationId.organizationId}"))
                .bean("trackedObjectsSynchronizationService", "checkIfSynchronizationIsNotFailed")
                .bean("migrationPostProcessingService", "postProcessIFlowIntegrationObjectAfterMigration")
                .bean("migrationPostProcessingService", "postProcessB2BMigrationItemsAfterMigration")
                .bean("migrationPostProcessingService", "postProcessSharedResources")
                .to(FINISH_ROUTE)
            .endDoTry()
            .doCatch(Exception.class)
                .setHeader("failedRoute", simple("${routeId}"))
                .to(FINISH_WITH_FAILURE_ROUTE)
            .end();

        // The errorMessage header is removed so that a header left over on the exchange cannot
        // mark a successful process as failed.
        from(FINISH_ROUTE)
            .routeId("finishMigrationProcessRoute")
            .removeHeader("errorMessage")
            .bean("migrationProcessManager", "finishMigrationProcess")
            .log(LoggingLevel.INFO, log, "${body.processTitle} is finished");

        // For example, a failure in the migration route gives "Error occurred in
        // migrationProcessRoute: <exception message>", which finishMigrationProcess appends to the
        // error message of the context.
        from(FINISH_WITH_FAILURE_ROUTE)
            .routeId("finishMigrationProcessAfterFailureRoute")
            .setHeader("errorMessage", simple("Error occurred in ${header.failedRoute}: ${exception.message}"))
            .log(LoggingLevel.ERROR, log, "${header.errorMessage}\n${exception.stacktrace}")
            .bean("migrationProcessManager", "finishMigrationProcess");
    }
}

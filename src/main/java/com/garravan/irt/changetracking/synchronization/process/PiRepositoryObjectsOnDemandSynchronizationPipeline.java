/*
 * Runs an on-demand synchronization of tracked repository objects as a Camel route fed a
 * collection of object types. Each type first has its non-SAP objects prepared and synced one by
 * one. When the caller sets synchronizeUsedSapRepositoryObjects, SAP objects are then fetched and
 * synced in batches until a fetch comes back empty. Last, each type's processed objects are
 * aggregated and merged into the synchronization result. The caller must supply the agent header
 * and the two forcing-flag headers, which every per-type context is built from.
 */
package com.garravan.irt.changetracking.synchronization.process;

import com.garravan.irt.changetracking.synchronization.execution.trackedobject.dto.ObjectTypeSynchronizationContext;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component so Camel finds and starts the route; the Lombok logger is
 * passed to every log step.
 */
@Slf4j
@Component
public class PiRepositoryObjectsOnDemandSynchronizationPipeline extends RouteBuilder {

    /**
     * Declares one route whose stages share the exchange body. A split with no aggregation
     * strategy hands back the original body, so the object-type collection survives the first
     * split and is still there for the later stages.
     */
    @Override
    public void configure() throws Exception {
        // Per-element headers such as objectType, registry and objectTypeSynchronizationContext
        // are set on split copies of the exchange, so each stage must set them again.
        // doCatch(Throwable) turns a failure into a call to the matching failure bean, so one
        // failing type or SAP object does not stop the rest. When prepareNonSapObjectsForSync
        // returns an empty collection, the size check skips the inner split. In the SAP branch the
        // body is swapped for batches of SAP objects, and after every batch
        // getSapObjectsForSynchronization is called again; the loop runs until that call returns
        // an empty collection. The object types are saved in the objectTypes header first and put
        // back afterwards, because the final split needs them. When the flag is false the body is
        // left untouched, so it still holds the types.
        from("direct:proCttSapAndLinkedObjectsSynchronizationRoute")
                .routeId("proCttSapAndLinkedObjectsSynchronizationRoute")
                .split()
                .body()
                .synchronous(true)
                .executorService("cttSyncObjectTypesPool")
                .doTry()
                .setHeader("objectType", body())
                .setHeader("registry", method(TrackedObjectType.class, "getRegistryTypeByObjectType"))
                .log(LoggingLevel.INFO, log, "Starting synchronization of ${header.objectType} non sap objects." +
                        " Registry: ${header.registry.title}.")
                .setHeader("objectTypeSynchronizationContext", method(ObjectTypeSynchronizationContext.class,
                        "createForType(${header.objectType},${header.agent},${header.forciblyProcessPayloadDependentInitializationsForNotUpdatedObjects}," +
                                "${header.forciblyProcessChildObjectsForNotUpdatedCompoundEsrObjects})")
                )
                .bean("piTrackedObjectsSynchronizationService", "prepareNonSapObjectsForSync")
                .choice()
                    .when(simple("${body.size} > 0"))
                    .log(LoggingLevel.INFO, log, "${body.size} ${header.objectType} non sap objects were prepared for synchronization.")
                    .split().body()
                    .synchronous(true)
                    .executorService("cttSyncObjectsPool")
                    .bean("trackedObjectVersionSynchronizationService", "syncObjectVersion")
                    .end()
                .endChoice()
                .end()
                .endDoTry()
                .doCatch(Throwable.class)
                .log(LoggingLevel.WARN, log, "Synchronization of ${header.objectType} non sap objects failed.")
                .bean("trackedObjectsSynchronizationService", "processFailedSynchronizationByObjectType")
                .end()
                .end()
                .choice()
                    .when(simple("${header.synchronizeUsedSapRepositoryObjects}"))
                    .setHeader("objectTypes", body())
                    .setHeader("registry", constant(RegistryType.REPOSITORY))
                    .log(LoggingLevel.INFO, log, "Starting synchronization sap objects." +
                            " Registry: ${header.registry.title}.")
                    .setHeader("swcIdsMapping", method("piTrackedObjectsSynchronizationService", "querySoftwareVersionComponentsMap"))
                    .setHeader("childIdAndSwcIdToParentObject", method("piTrackedObjectsSynchronizationService", "buildChildIdAndSwcIdToParentObject"))
                    .bean("piTrackedObjectsSynchronizationService", "getSapObjectsForSynchronization")
                    .loopDoWhile(simple("${body.size} > 0"))
                    .log(LoggingLevel.INFO, log, "${body.size} sap objects were found for synchronization.")
                    .split().body()
                    .synchronous(true)
                    .executorService("cttSyncObjectsPool")
                    .doTry()
                    .setHeader("proObject", body())
                    .setHeader("objectType", simple("${body.objectType}"))
                    .setHeader("registry", simple("${body.registryType}"))
                    .setHeader("objectTypeSynchronizationContext", method(ObjectTypeSynchronizationContext.class,
                            "createForType(${header.objectType},${header.agent},${header.forciblyProcessPayloadDependentInitializationsForNotUpdatedObjects}," +
                                    "${header.forciblyProcessChildObjectsForNotUpdatedCompoundEsrObjects})"))
                    .log(LoggingLevel.INFO, log, "Starting synchronization of ${header.objectType} sap object. Registry: ${header.registry.title}.")
                    .bean("piTrackedObjectsSynchronizationService", "prepareSapObjectForSync")
                    .bean("trackedObjectVersionSynchronizationService", "syncObjectVersion")
                    .endDoTry()
                    .doCatch(Throwable.class)
                    .log(LoggingLevel.WARN, log, "Synchronization of ${header.objectType} sap object failed.")
                    .bean("piTrackedObjectsSynchronizationService", "processFailedSynchronizationSapObject")
                    .end()
                    .end()
                    .bean("piTrackedObjectsSynchronizationService", "getSapObjectsForSynchronization")
                    .end()
                    .setBody(simple("${header.objectTypes}"))
                .endChoice()
                .end()
                .split()
                .body()
                .synchronous(true)
                .executorService("cttSyncObjectTypesPool")
                .doTry()
                .setHeader("objectType", body())
                .setHeader("registry", method(TrackedObjectType.class, "getRegistryTypeByObjectType"))
                .bean("trackedObjectsSynchronizationService", "aggregateProcessedObjects")
                .bean("trackedObjectsSynchronizationService", "finishSynchronizationResultItems")
                .bean("trackedObjectsSynchronizationService", "mergeSynchronizationResultItemToSynchronizationResultSynchronized")
                .log(LoggingLevel.INFO, log, "Synchronization of ${header.objectType} objects is finished.")
                .endDoTry()
                .doCatch(Throwable.class)
                .log(LoggingLevel.WARN, log, "Synchronization of ${header.objectType} objects failed.")
                .bean("trackedObjectsSynchronizationService", "processFailedSynchronizationByObjectType")
                .end()
                .end();
    }
}

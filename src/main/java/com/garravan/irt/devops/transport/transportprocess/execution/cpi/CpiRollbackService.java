/*
 * Reverts, on the target CPI tenant, the objects that an earlier transport imported, and returns
 * the objects that were changed back or removed. rollback reads everything from the start request,
 * keeps only items that have tracked objects and can be rolled back, validates the whole set, and
 * then picks a mode. In full mode it walks the CPI object types in a fixed order and sends each
 * item to a per-type handler. A handler deletes the object when no pre-import state was recorded,
 * or otherwise rewrites it from the stored previous version. In configuration-only mode it
 * reapplies the stored external configuration of each iFlow. Every handler records its outcome on
 * the item's ObjectTransportContext and turns any exception into SKIPPED with the exception
 * message, so one bad item does not stop the others.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.cpi;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.diff.core.dto.DiffReport;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.CpiIntegrationDocumentClient;
import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.integration.cpi.client.CpiIntegrationFlowExternalConfigurationsClient;
import com.garravan.integration.cpi.client.CpiMessageMappingClient;
import com.garravan.integration.cpi.client.CpiRuntimeArtifactClient;
import com.garravan.integration.cpi.client.CpiScriptCollectionClient;
import com.garravan.integration.cpi.client.CpiValueMappingClient;
import com.garravan.integration.cpi.client.CustomTagsConfigurationClient;
import com.garravan.integration.cpi.client.IntegrationContentClient;
import com.garravan.integration.cpi.client.IntegrationPackageClient;
import com.garravan.integration.cpi.client.IntegrationPackageCustomTagsClient;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateOrUpdatePackageRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.IntegrationPackage;
import com.garravan.integration.cpi.entity.designtime_artifacts.UpdateFunctionLibrariesRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.UpdateIFlowRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.UpdateImportedArchivesRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.UpdateMessageMappingRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.UpdateScriptCollectionRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.UpdateValueMappingRequest;
import com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.integration.cpi.entity.security.SecurityContent;
import com.garravan.integration.cpi.entity.security.request.SecurityContentRequest;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.IFlowConfigurationRetrieverFacade;
import com.garravan.irt.common.facade.PartnerDirectoryParametersServiceFacade;
import com.garravan.irt.common.facade.SecurityContentObjectsServiceFacade;
import com.garravan.irt.common.facade.TrackedObjectsComparisonServiceFacade;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.SecurityContentCredential;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportItemStatus;
import com.garravan.irt.common.model.partnerdirectory.PartnerDirectoryParameterKey;
import com.garravan.irt.common.model.partnerdirectory.PartnerDirectoryParameterRequest;
import com.garravan.irt.common.model.partnerdirectory.utils.PartnerDirectoryUtils;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.cpi.integration.CpiIntegrationObjectDataRuntimeLoader;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.BlobStoreEntryMapper;
import com.garravan.irt.dao.TicketMapper;
import com.garravan.irt.dao.TrackedObjectsMapper;
import com.garravan.irt.dao.TransportConfigurationMapper;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.SecurityContentCredentialDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.devops.landscape.LandscapeService;
import com.garravan.irt.devops.transport.transportconfiguration.TransportConfigurationSimpleService;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.StartTransportProcessRequest;
import com.garravan.irt.devops.transport.transportprocess.domain.TicketInformationCreator;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus;
import com.garravan.irt.devops.transport.transportprocess.domain.cpi.TransportedCpiObject;
import com.garravan.irt.devops.transport.transportprocess.execution.TargetTransportItemHandler;
import com.garravan.irt.devops.transport.transportprocess.execution.TransportProgressTracer;
import com.garravan.irt.devops.transport.transportprocess.execution.cpi.validation.CpiObjectRollbackExecutionValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Fields such as transportDao, targetTransportItemHandler, requestContextCreationService and the
 * tenant clients, and helpers such as getIntegrationPackageIfExists, getArtifactData and
 * deployIFlowIfNecessary, are not declared here. They come from AbstractCpiTransportService, which
 * receives them through the super call below.
 */
@Slf4j
@Service
public class CpiRollbackService extends AbstractCpiTransportService {

    /**
     * Reads the stored external configuration entries of an iFlow configuration tracked object.
     * applyIFlowConfiguration compares these entries with the tenant and uploads them.
     */
    private final IFlowConfigurationRetrieverFacade iFlowConfigurationRetrieverFacade;

    /**
     * Called in the finally block of every item iteration, so progress is traced whether the item
     * succeeded, failed or was skipped.
     */
    private final TransportProgressTracer transportProgressTracer;

    /**
     * Deletes partner directory parameters, builds their update requests and sends the updates.
     */
    private final PartnerDirectoryParametersServiceFacade partnerDirectoryParametersServiceFacade;

    /**
     * Builds the comment text that is attached to each artifact update. The text is built only
     * when a previous version exists.
     */
    private final TicketInformationCreator ticketInformationCreator;

    /**
     * Resolves the iFlow configuration tracked object that belongs to the iFlow version being
     * restored.
     */
    private final TrackedObjectSearchService trackedObjectSearchService;

    /**
     * Checks whether a configuration-only rollback may start. It also records the outcome when the
     * stored security content credential is missing.
     */
    private final CpiObjectRollbackExecutionValidator cpiObjectRollbackExecutionValidator;

    /**
     * Spring injects every dependency. The jsonObjectMapper qualifier picks the bean registered
     * under that name, in case several ObjectMapper beans exist.
     */
    public CpiRollbackService(
        TicketMapper ticketMapper,
        TrackedObjectsMapper trackedObjectsMapper,
        BlobStoreEntryMapper blobStoreEntryMapper,
        TransportConfigurationMapper transportConfigurationMapper,
        AgentMapper agentMapper,
        TransportDao transportDao,
        TicketDao ticketDao,
        BlobStoreEntryDao blobStoreEntryDao,
        AgentDao agentDao,
        LandscapeService landscapeService,
        SecurityContentCredentialDao securityContentCredentialDao,
        IntegrationContentClient integrationContentClient,
        CpiIntegrationFlowExternalConfigurationsClient cpiIntegrationFlowExternalConfigurationsClient,
        @Qualifier("jsonObjectMapper") ObjectMapper jsonObjectMapper,
        CpiIntegrationFlowClient cpiIntegrationFlowClient,
        CpiValueMappingClient cpiValueMappingClient,
        CpiScriptCollectionClient cpiScriptCollectionClient,
        CpiMessageMappingClient cpiMessageMappingClient,
        CpiIntegrationObjectDataRuntimeLoader cpiIntegrationObjectDataRuntimeLoader,
        IntegrationPackageClient integrationPackageClient,
        TransportConfigurationSimpleService transportConfigurationSimpleService,
        TrackedObjectDao trackedObjectDao,
        CpiRuntimeArtifactClient cpiRuntimeArtifactClient,
        IFlowConfigurationRetrieverFacade iFlowConfigurationRetrieverFacade,
        TransportProgressTracer transportProgressTracer,
        TargetTransportItemHandler targetTransportItemHandler,
        CpiIntegrationDocumentClient cpiIntegrationDocumentClient,
        IntegrationPackageCustomTagsClient integrationPackageCustomTagsClient,
        CustomTagsConfigurationClient customTagsConfigurationClient,
        RequestContextCreationService requestContextCreationService,
        TrackedObjectsComparisonServiceFacade trackedObjectsComparisonServiceFacade,
        SecurityContentObjectsServiceFacade securityContentObjectsServiceFacade,
        PartnerDirectoryParametersServiceFacade partnerDirectoryParametersServiceFacade,
        TicketInformationCreator ticketInformationCreator,
        TrackedObjectSearchService trackedObjectSearchService,
        CpiObjectRollbackExecutionValidator cpiObjectRollbackExecutionValidator
    ) {
        // The arguments are positional, so their order must match the superclass constructor
        // parameter for parameter. Swapping two arguments of the same type would compile and still
        // wire the wrong bean.
        super(
            ticketMapper,
            trackedObjectsMapper,
            blobStoreEntryMapper,
            transportConfigurationMapper,
            agentMapper,
            transportDao,
            ticketDao,
            blobStoreEntryDao,
            agentDao,
            landscapeService,
            securityContentCredentialDao,
            integrationContentClient,
            cpiIntegrationFlowExternalConfigurationsClient,
            jsonObjectMapper,
            cpiIntegrationFlowClient,
            cpiValueMappingClient,
            cpiScriptCollectionClient,
            cpiMessageMappingClient,
            cpiIntegrationObjectDataRuntimeLoader,
            integrationPackageClient,
            transportConfigurationSimpleService,
            trackedObjectDao,
            cpiRuntimeArtifactClient,
            targetTransportItemHandler,
            cpiIntegrationDocumentClient,
            integrationPackageCustomTagsClient,
            customTagsConfigurationClient,
            requestContextCreationService,
            trackedObjectsComparisonServiceFacade,
            securityContentObjectsServiceFacade
        );
        // Only the six dependencies that the superclass does not take are kept in this class's own
        // fields.
        this.trackedObjectSearchService = trackedObjectSearchService;
        this.iFlowConfigurationRetrieverFacade = iFlowConfigurationRetrieverFacade;
        this.transportProgressTracer = transportProgressTracer;
        this.partnerDirectoryParametersServiceFacade = partnerDirectoryParametersServiceFacade;
        this.ticketInformationCreator = ticketInformationCreator;
        this.cpiObjectRollbackExecutionValidator = cpiObjectRollbackExecutionValidator;
    }

    /**
     * Spring's proxy wraps the whole call in one transaction, so the database writes made for all
     * items commit together when the method returns. Changes already sent to the tenant through
     * the clients are outside that transaction and are not undone by it.
     */
    @Transactional
    public List<TransportedCpiObject> rollback(TransportProcess transportProcess) {
        // targetTransportItems is the complete list from the request, including items without a
        // tracked object. The filtered list is built next.
        StartTransportProcessRequest startTransportProcessRequest = transportProcess.getStartTransportProcessRequest();
        Agent targetAgent = startTransportProcessRequest.getTargetAgent();
        Transport transport = startTransportProcessRequest.getTransport();
        LandscapeItem targetLandscapeItem = startTransportProcessRequest.getTargetLandscapeItem();
        List<TransportItem> targetTransportItems = startTransportProcessRequest.getTargetTransportItems();

        // Starts empty and is filled by the filter call as a side effect. The same map is then
        // read by the batch validation and by the per-item validation inside processCpiObjects.
        Map<String, TrackedObject> previousVersionsOfTrackedObjectsMap = new HashMap<>();

        // Returns only the items that have tracked objects and can be rolled back. The batch flag
        // is passed on so the lookups use the same SQL session mode as the rest of the run.
        List<TransportItem> targetTransportItemsWithTrackedObjects = targetTransportItemHandler.filterTargetTransportItemsThatHaveTrackedObjectsAndCanBeRolledBack(
            targetTransportItems,
            targetAgent,
            previousVersionsOfTrackedObjectsMap,
            startTransportProcessRequest.isUseBatchSqlSession()
        );
        // Groups the filtered items by type. A type with no items gets no key, which
        // processCpiObjects handles by returning early. An item whose type is null would make
        // groupingBy throw a NullPointerException.
        Map<TrackedObjectType, List<TransportItem>> trackedObjectTypeToTransportItems = targetTransportItemsWithTrackedObjects.stream().collect(Collectors.groupingBy(TransportItem::getTrackedObjectType));

        // Shared result list. processCpiObjects and processIFlowConfiguration append to it in
        // place, and it is returned as is.
        List<TransportedCpiObject> revertedCpiObjects = new ArrayList<>();

        // Validates the whole set before any change is made on the tenant. If validation fails,
        // the empty list is returned and the target is left untouched.
        boolean isValid = targetTransportItemHandler.validateTargetTransportItemsBeforeRollback(targetTransportItemsWithTrackedObjects, transportProcess, previousVersionsOfTrackedObjectsMap);
        if (!isValid) {
            return revertedCpiObjects;
        }

        // The transport's additional data decides the mode: a full object rollback here, or only
        // restoring iFlow external configuration in the else branch.
        if (!transport.getDeserializedAdditionalData().isImportOnlyIFlowConfiguration()) {
            // Package names are taken from the unfiltered list. A PACKAGE item contributes its own
            // name, and every other type contributes its swcName, the package that holds it. For
            // example, a package item named PkgA and an iFlow whose swcName is PkgA give a single
            // entry, because the result is a Set.
            Set<String> technicalPackageNames = targetTransportItems.stream()
                .filter(transportItem -> transportItem.getTrackedObject() != null)
                .map(transportItem -> !TrackedObjectType.PACKAGE.equals(transportItem.getTrackedObject().getObjectType()) ?
                    transportItem.getTrackedObject().getSwcName() :
                    transportItem.getTrackedObject().getName()
                )
                .collect(Collectors.toSet());

            // Each package is looked up once on the target before the per-item loop. Packages that
            // do not exist come back as null and are dropped, so later lookups in this map return
            // null for them.
            Map<String, IntegrationPackage> packageTechnicalNameToPackage = technicalPackageNames.stream()
                .map(technicalPackageName -> getIntegrationPackageIfExists(targetAgent, technicalPackageName))
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(
                    IntegrationPackage::getTechnicalName,
                    Function.identity()
                ));

            // Types are handled one after another in the order of this list, so every item of one
            // type finishes before the next type starts.
            for (TrackedObjectType trackedObjectType : TrackedObjectType.getCpiTypesAllowedForTransportWithPackageLast()) {
                // TPM objects are never reverted. Each one only gets a progress line, and its
                // context is left as it was.
                if (TrackedObjectType.isTpmObject(trackedObjectType)) {
                    List<TransportItem> transportItems = trackedObjectTypeToTransportItems.getOrDefault(trackedObjectType, List.of());
                    for (TransportItem transportItem : transportItems) {
                        transportProcess.logProgress(String.format("Processing rollback of %s object '%s' was skipped because TPM objects do not support rollback", trackedObjectType.getTitle(), transportItem.getObjectDisplayedName()));
                    }
                    continue;
                }
                // Handles every item of this one type, appends reverted objects to
                // revertedCpiObjects, and uses the package map built above.
                processCpiObjects(
                    transportProcess,
                    trackedObjectTypeToTransportItems,
                    trackedObjectType,
                    revertedCpiObjects,
                    targetLandscapeItem,
                    targetAgent,
                    packageTechnicalNameToPackage,
                    previousVersionsOfTrackedObjectsMap
                );
            }
        } else {
            // Uses the filtered list. Packages are not looked up in advance here;
            // processIFlowConfiguration fetches them lazily per package name.
            processIFlowConfiguration(transportProcess, targetTransportItemsWithTrackedObjects, revertedCpiObjects);
        }
        // Contains only the objects whose context ended in a created or deleted status; in
        // configuration-only mode, only created.
        return revertedCpiObjects;
    }

    //CHECKSTYLE:OFF
    private void processCpiObjects(
        TransportProcess transportProcess,
        Map<TrackedObjectType, List<TransportItem>> trackedObjectTypeToTransportItems,
        TrackedObjectType trackedObjectType,
        List<TransportedCpiObject> transportedCpiObjects,
        LandscapeItem landscapeItem,
        Agent agent,
        Map<String, IntegrationPackage> packageTechnicalNameToPackage,
        Map<String, TrackedObject> previousVersionsOfTrackedObjectsMap
    ) {
        // Read once and passed to every DAO call of this type's loop, so all writes use the same
        // SQL session mode.
        boolean batchMode = transportProcess.getStartTransportProcessRequest().isUseBatchSqlSession();

        // Start time for the total duration that is logged after the loop.
        long methodProcessingStartTime = System.currentTimeMillis();
        // Null when no item of this type survived filtering, because groupingBy creates no empty
        // groups. isEmpty covers both null and empty.
        List<TransportItem> transportItems = trackedObjectTypeToTransportItems.get(trackedObjectType);
        if (CollectionUtils.isEmpty(transportItems)) {
            return;
        }
        transportProcess.logProgress(String.format(
            "Processing rollback of %d %s objects",
            transportItems.size(),
            trackedObjectType.getTitle()
        ));
        // The zero-based index is shown plus one in every n/m progress message. For example, the
        // third of five items is logged as 3/5.
        for (int indexOfTransportItemInTheList = 0; indexOfTransportItemInTheList < transportItems.size(); indexOfTransportItemInTheList++) {
            // Per-item start time that the tracer in the finally block receives to measure this
            // iteration.
            long iterationStartTime = System.currentTimeMillis();
            TransportItem transportItem = transportItems.get(indexOfTransportItemInTheList);
            // Declared outside the try so the catch and finally blocks can see them. If the
            // context lookup throws, this stays null, the catch skips the status update and the
            // tracer gets null.
            ObjectTransportContext objectTransportContext = null;
            IntegrationPackage integrationPackage = null;
            try {
                // Each target item has its own result context, found by the item's id. Every
                // handler writes its outcome to this context.
                objectTransportContext = transportProcess.getResultItemByTargetTransportItemId(transportItem.getId());
                // May throw. The exception is caught below, which marks the item SKIPPED with the
                // exception message.
                targetTransportItemHandler.validateTargetTransportItemBeforeRollback(objectTransportContext, transportItem, previousVersionsOfTrackedObjectsMap);
                transportProcess.logProgress(String.format(
                    "%d/%d: processing rollback for %s %s (%s)",
                    indexOfTransportItemInTheList + 1,
                    transportItems.size(),
                    trackedObjectType.getTitle(),
                    transportItem.getTrackedObject().getName(),
                    transportItem.getTrackedObject().getDisplayedName()
                ));
                // Syncs the process result after the progress line and before any change is made
                // on the target. The method syncs again once after the loop.
                transportProcess.syncResult();

                // A context that is already SKIPPED, for example one set by validation, only gets
                // its item persisted. The continue still runs the finally block, so the item is
                // traced.
                if (TransportProcessStatus.SKIPPED.equals(objectTransportContext.getStatus())) {
                    transportDao.updateTransportItem(transportItem, batchMode);
                    continue;
                }
                // Items whose object already existed or was handled by another transport were not
                // changed by this transport. Their context only gets the item id, and nothing is
                // written to the target or to the database.
                if (Arrays.asList(TransportItemStatus.SKIPPED_BECAUSE_ALREADY_EXIST, TransportItemStatus.HANDLED_BY_ANOTHER_TRANSPORT).contains(transportItem.getStatus())) {
                    objectTransportContext.setTransportItemId(transportItem.getId());
                    continue;
                }

                // Stays empty for partner directory and security content objects, and for any item
                // that has no previous version to revert to.
                String rollbackComment = "";
                // Only package-bound types need the target package and a rollback comment. Partner
                // directory and security content objects skip this block and keep a null package.
                if (!TrackedObjectType.isPartnerDirectoryOrSecurityContentObject(trackedObjectType)) {
                    TrackedObject currentStateOfTrackedObject = transportItem.getTrackedObject();
                    // Uses the same name rule as the set built in rollback, so the key matches the
                    // map entry. A package is keyed by its own name, and anything else by its
                    // swcName.
                    String packageTechnicalName = TrackedObjectType.PACKAGE.equals(trackedObjectType) ?
                        currentStateOfTrackedObject.getName() :
                        currentStateOfTrackedObject.getSwcName();
                    integrationPackage = packageTechnicalNameToPackage.get(packageTechnicalName);
                    // With no package on the target, the item is marked SKIPPED with a message and
                    // no tenant call is made. The transport item itself is not persisted in this
                    // branch.
                    if (integrationPackage == null) {
                        objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
                        objectTransportContext.setErrorMessage(String.format(
                            "Couldn't find package %s",
                            packageTechnicalName
                        ));
                        continue;
                    }
                    Landscape landscape = transportProcess.getStartTransportProcessRequest().getTransport().getLandscape();
                    // A null reverting object leaves the comment empty. In that case the update
                    // requests still get a comment, just an empty one.
                    TrackedObject trackedObjectForReverting = transportItem.getTrackedObjectForReverting();
                    if (Objects.nonNull(trackedObjectForReverting)) {
                        // The comment text is built from the transport, the version being
                        // restored, the landscape, the package and the agent.
                        rollbackComment = ticketInformationCreator.createTicketInformation(
                            transportProcess.getStartTransportProcessRequest().getTransport(),
                            trackedObjectForReverting,
                            landscape,
                            integrationPackage,
                            agent,
                            true
                        );
                    }
                }

                // Each handler catches its own exceptions and records SKIPPED itself. The outer
                // catch therefore mainly sees failures from the lookup, the validation, the
                // comment building, the default branch and the status checks after the switch.
                switch (trackedObjectType) {
                    // Updates the package to its previous version or deletes it. This handler does
                    // not use the package looked up above.
                    case PACKAGE ->
                        rollbackTransportedPackage(
                            agent,
                            transportItem,
                            objectTransportContext,
                            transportProcess,
                            batchMode
                        );
                    // Only the iFlow handler receives the landscape item, because it may trigger a
                    // deployment after the update.
                    case CPI_IFLOW ->
                        rollbackTransportedCpiIFlow(
                            agent,
                            integrationPackage,
                            landscapeItem,
                            transportItem,
                            objectTransportContext,
                            batchMode,
                            rollbackComment
                        );
                    // These five types share one handler, which dispatches again by type through
                    // updateOrDeleteCpiArtifact.
                    case VALUE_MAPPING, SCRIPT_COLLECTION, CPI_MESSAGE_MAPPING, CPI_FUNCTION_LIBRARIES, CPI_IMPORTED_ARCHIVES ->
                        rollbackTransportedCpiArtifact(
                            agent,
                            integrationPackage,
                            transportItem,
                            objectTransportContext,
                            trackedObjectType,
                            rollbackComment,
                            batchMode
                        );
                    // Partner directory parameters are not bound to a package, so the handler gets
                    // the process instead, which supplies the creator user id for the update.
                    case BINARY_PARAMETER, STRING_PARAMETER ->
                        rollbackCpiPartnerDirectoryParameter(
                            agent,
                            transportItem,
                            objectTransportContext,
                            trackedObjectType,
                            transportProcess,
                            batchMode
                        );
                    // Security content is restored from the stored JSON payload and the stored
                    // credential, not from a package artifact.
                    case USER_CREDENTIALS, OAUTH2_CLIENT_CREDENTIALS, SECURE_PARAMETER ->
                        rollbackSecurityContentObject(
                            agent,
                            transportItem,
                            objectTransportContext,
                            trackedObjectType,
                            batchMode
                        );
                    // A type from the ordered list that has no case above throws here. The outer
                    // catch then marks the item SKIPPED with this message.
                    default ->
                        throw new ApplicationException("Unexpected object type: " + trackedObjectType);
                }
                // Among the handlers in this class, only the iFlow handler sets the deployment
                // flag.
                if (objectTransportContext.isDeploymentTriggered()) {
                    transportProcess.logProgress(String.format(
                        "%d/%d: triggered deployment of %s %s (%s), version: %s",
                        indexOfTransportItemInTheList + 1,
                        transportItems.size(),
                        trackedObjectType.getTitle(),
                        transportItem.getTrackedObject().getName(),
                        transportItem.getTrackedObject().getDisplayedName(),
                        transportItem.getTrackedObject().getVersion()
                    ));
                }
                // Only these two statuses count as reverted. The cast relies on the transported
                // object being a TransportedCpiObject, which is what every handler's supplier in
                // this class builds. A null status would throw and be caught as a failure.
                if (
                    objectTransportContext.getStatus().equals(TransportProcessStatus.OBJECT_CREATED_ON_THE_TARGET_SYSTEM) ||
                        objectTransportContext.getStatus().equals(TransportProcessStatus.OBJECT_DELETED_FROM_THE_TARGET_SYSTEM)
                ) {
                    transportedCpiObjects.add((TransportedCpiObject) objectTransportContext.getTransportedObject());
                }
            } catch (Exception ex) {
                // The context is updated only if it was found. If the lookup itself failed, the
                // error is only logged.
                log.error("Rollback error: ", ex);
                if (objectTransportContext != null) {
                    objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
                    objectTransportContext.setErrorMessage(
                        ExceptionUtils.getMessage(ex)
                    );
                }
            } finally {
                // Runs for every item, including the early continue paths, because a finally block
                // also runs when the loop continues from inside the try.
                transportProgressTracer.traceRollbackProgressForItem(
                    transportProcess,
                    objectTransportContext,
                    indexOfTransportItemInTheList + 1,
                    transportItems.size(),
                    iterationStartTime
                );
            }
        }
        // Total time for this type, from methodProcessingStartTime to now. It covers all items,
        // including skipped ones.
        transportProcess.logProgress(String.format(
            "Rollback process for %d %s objects is completed in %d ms",
            transportItems.size(),
            trackedObjectType.getTitle(),
            System.currentTimeMillis() - methodProcessingStartTime
        ));

        // Final sync, so the outcome of the last item is reflected before the next type starts.
        transportProcess.syncResult();
    }

    private void processIFlowConfiguration(
        TransportProcess transportProcess,
        List<TransportItem> targetTransportItems,
        List<TransportedCpiObject> transportedCpiObjects
    ) {
        // Takes the agent, the batch flag and the landscape item from the same start request that
        // rollback used.
        StartTransportProcessRequest startTransportProcessRequest = transportProcess.getStartTransportProcessRequest();
        boolean batchMode = startTransportProcessRequest.isUseBatchSqlSession();
        Agent targetAgent = startTransportProcessRequest.getTargetAgent();
        // One request context is created for the whole loop and reused for every item. The
        // full-mode handlers instead create a new one per call.
        RequestContext requestContext = requestContextCreationService.createRequestContext(targetAgent);
        LandscapeItem landscapeItem = startTransportProcessRequest.getTargetLandscapeItem();
        // Per-call cache of target packages. computeIfAbsent stores nothing when the lookup
        // returns null, so a missing package is looked up again for each further item in it.
        Map<String, IntegrationPackage> packageTechnicalNameToTargetPackageMap = new HashMap<>();

        for (TransportItem targetTransportItem : targetTransportItems) {

            // The iFlow's current state on the target. Without it, the configuration rollback
            // cannot be validated or tracked.
            TrackedObject currentStateOfIFlow = targetTransportItem.getTrackedObject();

            // Result context for this item, found by the item's id, as in full mode.
            ObjectTransportContext objectTransportContext = transportProcess.getResultItemByTargetTransportItemId(
                targetTransportItem.getId()
            );

            // No current state: the context and the item both get the same message, the context is
            // appended to the process result items, and the item is persisted. Then the loop moves
            // on.
            if (currentStateOfIFlow == null) {
                objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
                String errorMessage = "It is impossible to rollback IFlow configuration, because current state of IFlow wasn't found.";
                objectTransportContext.setErrorMessage(errorMessage);
                targetTransportItem.setErrorMessage(errorMessage);
                transportProcess.getResultItems().add(objectTransportContext);
                transportDao.updateTransportItem(targetTransportItem, batchMode);
                continue;
            }
            // No previous version to restore the configuration from. The handling is the same as
            // for a missing current state.
            if (targetTransportItem.getTrackedObjectForReverting() == null) {
                objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
                String errorMessage = "It is impossible to rollback IFlow configuration, because IFlow for reverting wasn't found.";
                objectTransportContext.setErrorMessage(errorMessage);
                targetTransportItem.setErrorMessage(errorMessage);
                transportProcess.getResultItems().add(objectTransportContext);
                transportDao.updateTransportItem(targetTransportItem, batchMode);
                continue;
            }

            // The package name comes from the current state's additional data, not from swcName as
            // in full mode.
            String packageTechnicalName = currentStateOfIFlow.getDeserializedAdditionalData().getPackageTechnicalName();
            IntegrationPackage integrationPackage = packageTechnicalNameToTargetPackageMap.computeIfAbsent(
                packageTechnicalName,
                k -> getIntegrationPackageIfExists(targetAgent, k)
            );

            // The validator receives the context, so a refusal can be recorded there. When it
            // returns false, the item is left as the validator set it.
            boolean possibleToStartRollback = cpiObjectRollbackExecutionValidator.validateIfItIsPossibleToRollbackIFlowConfiguration(
                targetTransportItem, integrationPackage, currentStateOfIFlow, transportProcess, objectTransportContext
            );

            if (!possibleToStartRollback) {
                continue;
            }

            // Uploads the stored configuration of the previous version. It returns true only when
            // stored entries exist and differ from what is on the tenant.
            boolean iFlowConfigurationApplied = applyIFlowConfiguration(
                targetAgent,
                targetTransportItem.getTrackedObjectForReverting(),
                requestContext,
                batchMode
            );
            // Passes null as the iFlow data because the artifact itself was not changed in this
            // mode. The applied flag tells the helper whether the configuration changed.
            boolean deploymentTriggered = deployIFlowIfNecessary(
                integrationPackage,
                landscapeItem,
                targetTransportItem,
                requestContext,
                null,
                iFlowConfigurationApplied
            );
            // Read later by the caller's progress logging in full mode. Here it is only stored on
            // the context.
            objectTransportContext.setDeploymentTriggered(deploymentTriggered);

            // Marks the item as created on the target only when the configuration actually
            // changed, and persists the item either way.
            updateTransportItemAndTransportTrackedObjectsResultItem(
                currentStateOfIFlow,
                targetTransportItem,
                objectTransportContext,
                iFlowConfigurationApplied
            );

            // Only the created status counts as reverted here. An iFlow whose configuration
            // already matched keeps its earlier status and is not returned.
            if (objectTransportContext.getStatus().equals(TransportProcessStatus.OBJECT_CREATED_ON_THE_TARGET_SYSTEM)) {
                transportedCpiObjects.add((TransportedCpiObject) objectTransportContext.getTransportedObject());
            }
        }

    }
    //CHECKSTYLE:ON

    private void rollbackTransportedPackage(
        Agent agent,
        TransportItem targetTransportItem,
        ObjectTransportContext objectTransportContext,
        TransportProcess transportProcess,
        boolean batchMode
    ) {
        // Any failure, whether remote or local, is turned into SKIPPED with the exception message
        // instead of reaching processCpiObjects.
        try {
            // Returns null when the package was deleted. Otherwise it returns the package as read
            // back from the target after the update.
            IntegrationPackage integrationPackage = updateOrDeletePackage(
                agent,
                targetTransportItem,
                transportProcess,
                batchMode
            );

            // Names come from the context's source object. The same name is used as both object
            // name and package name for a package.
            TrackedObject currentStateOfTrackedObject = objectTransportContext.getSourceTrackedObject();
            // The modification date is null after a deletion. The supplier builds the transported
            // object that the result item records.
            targetTransportItemHandler.updateTransportItemAndResultItem(
                targetTransportItem,
                objectTransportContext,
                integrationPackage != null ? integrationPackage.getModificationDate() : null,
                currentStateOfTrackedObject.getName(),
                () -> new TransportedCpiObject(
                    currentStateOfTrackedObject.getName(),
                    currentStateOfTrackedObject.getName(),
                    TrackedObjectType.PACKAGE
                ),
                true,
                batchMode
            );
        } catch (Exception ex) {
            log.error("rollbackTransportedPackage error: ", ex);
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            objectTransportContext.setErrorMessage(
                ExceptionUtils.getMessage(ex)
            );
        }
    }

    /**
     * Restores a package from its previous version: metadata, documents and custom tags, in that
     * order. If no pre-import state id was recorded, it deletes the package instead.
     */
    private IntegrationPackage updateOrDeletePackage(
        Agent agent,
        TransportItem transportItem,
        TransportProcess transportProcess,
        boolean batchMode
    ) {
        // Built per call from the agent and used for the delete or the update request.
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        // A null pre-import state id is treated as nothing to restore. The package is deleted by
        // the item's object name and null is returned, so documents and tags are skipped.
        if (transportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport() == null) {
            integrationPackageClient.deletePackage(transportItem.getObjectName(), requestContext);
            return null;
        }
        // The previous version supplies every field of the update request.
        TrackedObject trackedObjectForReverting = transportItem.getTrackedObjectForReverting();
        // Technical name, display name, short description, vendor and version are all copied from
        // the previous version's stored data.
        CreateOrUpdatePackageRequest createOrUpdatePackageRequest = new CreateOrUpdatePackageRequest();
        createOrUpdatePackageRequest.setTechnicalName(trackedObjectForReverting.getName());
        createOrUpdatePackageRequest.setDisplayName(trackedObjectForReverting.getDeserializedAdditionalData().getPackageDisplayedName());
        createOrUpdatePackageRequest.setShortDescription(trackedObjectForReverting.getDeserializedAdditionalData().getPackageShortDescription());
        createOrUpdatePackageRequest.setVendor(trackedObjectForReverting.getDeserializedAdditionalData().getPackageVendor());
        createOrUpdatePackageRequest.setVersion(trackedObjectForReverting.getVersion());
        // Adds the tags found in the previous package's stored payload to the request before it is
        // sent.
        enrichCreateOrUpdatePackageRequestWithTagsFromPrevPackagePayload(createOrUpdatePackageRequest, trackedObjectForReverting, batchMode);
        // The update is addressed by the previous version's external id, not by the current
        // object's id.
        integrationPackageClient.updateIntegrationPackage(
            requestContext,
            trackedObjectForReverting.getExternalId(),
            createOrUpdatePackageRequest
        );
        // Reads the package back after the update. The result may be null, and that is checked
        // only after the document and tag steps below have been given it.
        IntegrationPackage integrationPackage = getIntegrationPackageIfExists(agent, trackedObjectForReverting.getName());
        // Removes the documents the package holds now before uploading the earlier ones, so the
        // target ends with only the earlier set. If no earlier documents were recorded, the
        // package is left without documents.
        deleteCurrentDocuments(trackedObjectForReverting.getName(), transportProcess, agent, batchMode);
        // Uploads the earlier documents only when their tracked object ids were recorded before
        // the import.
        if (CollectionUtils.isNotEmpty(transportItem.getDeserializedAdditionalData().getCpiDocumentTrackedObjectIdsBeforeImport())) {
            uploadDocumentsToTargetPackage(
                integrationPackage,
                buildDocumentsSearchCriteria(transportItem, agent),
                transportProcess,
                agent,
                batchMode
            );
        }
        // Equivalent to a null check. Tags are added only when the previous version stored a
        // custom tags value.
        if (Optional.ofNullable(trackedObjectForReverting.getDeserializedAdditionalData().getCustomTags()).isPresent()) {
            addCustomTagsToTargetPackage(
                trackedObjectForReverting.getDeserializedAdditionalData().getCustomTags(),
                integrationPackage,
                transportProcess,
                agent
            );
        }
        // Reached only after documents and tags were handled. The null package turns into an
        // exception that rollbackTransportedPackage records as SKIPPED.
        if (integrationPackage == null) {
            throw new ApplicationException(String.format(
                "Couldn't find package %s",
                trackedObjectForReverting.getName()
            ));
        }
        return integrationPackage;
    }

    /**
     * Deletes from the target package every document that is stored for it as a tracked object of
     * this agent. When none is stored, it only logs at debug level and returns.
     */
    private void deleteCurrentDocuments(String targetTechnicalName, TransportProcess transportProcess, Agent targetAgent, boolean batchMode) {
        log.debug("start deleteCurrentDocuments");

        // The document list comes from stored tracked objects for this package name and agent, not
        // from a live call to the tenant.
        List<TrackedObject> documentsAsTrackedObjects = retrieveDocumentsFromPackageTechnicalName(targetTechnicalName, targetAgent, batchMode);
        if (documentsAsTrackedObjects.isEmpty()) {
            log.debug("not available documents persisted -- agent {},packageName {}", targetAgent.getSystemId(), targetTechnicalName);
            return;
        }

        // Sends the deletions for the listed documents to the target package. Progress is reported
        // through the process.
        executeDocumentDeletionToTargetPackage(documentsAsTrackedObjects, targetAgent, transportProcess);
    }

    /**
     * Builds a search limited to the agent's organization that selects exactly the document
     * tracked objects recorded before the import. The result feeds uploadDocumentsToTargetPackage.
     */
    private TrackedObjectSearchCriteria buildDocumentsSearchCriteria(TransportItem transportItem, Agent targetAgent) {
        List<String> cpiDocumentTrackedObjectIdsBeforeImport = transportItem.getDeserializedAdditionalData().
            getCpiDocumentTrackedObjectIdsBeforeImport();
        return TrackedObjectSearchCriteria
            .builder(targetAgent.getOrganizationId())
            .trackedObjectIds(cpiDocumentTrackedObjectIdsBeforeImport)
            .build();
    }

    /**
     * Restores or deletes an iFlow. After a restore it reapplies the previous configuration and
     * may trigger a deployment. Errors end as SKIPPED on the context.
     */
    private void rollbackTransportedCpiIFlow(
        Agent agent,
        IntegrationPackage integrationPackage,
        LandscapeItem landscapeItem,
        TransportItem targetTransportItem,
        ObjectTransportContext objectTransportContext,
        boolean batchMode,
        String rollbackComment
    ) {
        try {
            // Name, swcName and external id of the iFlow as it is now on the target.
            TrackedObject currentStateOfTrackedObject = objectTransportContext.getSourceTrackedObject();

            // Guards against a null package. Without this check, the update request builder would
            // fail on integrationPackage.getExternalId().
            if (integrationPackage == null) {
                throw new ApplicationException(String.format(
                    "Couldn't find package %s",
                    currentStateOfTrackedObject.getSwcName()
                ));
            }

            // Loads the stored archive of the version being restored, using the archive id kept in
            // its additional data. It becomes the bundled model of the update.
            byte[] payload = getPayloadOfObjectThatBeingRevertedIfItExists(
                trackedObject -> trackedObject.getDeserializedAdditionalData().getCpiArtifactArchiveId(),
                targetTransportItem,
                batchMode
            );

            // Returns null after a delete. Otherwise it returns the iFlow data read back after the
            // update.
            CpiIntegrationObjectData iFlowData = updateOrDeleteCpiIFlow(
                agent,
                targetTransportItem,
                currentStateOfTrackedObject.getExternalId(),
                integrationPackage,
                currentStateOfTrackedObject,
                rollbackComment,
                payload
            );

            // Configuration and deployment only apply when the iFlow still exists, that is, after
            // an update.
            if (iFlowData != null) {
                RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
                TrackedObject trackedObjectForReverting = targetTransportItem.getTrackedObjectForReverting();
                // Restores the external configuration that was stored with the previous version,
                // so parameters match the restored model.
                boolean iFlowConfigurationApplied = applyIFlowConfiguration(
                    agent,
                    trackedObjectForReverting,
                    requestContext,
                    batchMode
                );

                // Receives the fresh iFlow data and whether configuration changed. The result is
                // kept for the "triggered deployment" progress line in processCpiObjects.
                boolean deploymentTriggered = deployIFlowIfNecessary(
                    integrationPackage,
                    landscapeItem,
                    targetTransportItem,
                    requestContext,
                    iFlowData,
                    iFlowConfigurationApplied
                );
                objectTransportContext.setDeploymentTriggered(deploymentTriggered);
            }
            // Records the outcome on the item and the context. A null date stands for a deletion.
            targetTransportItemHandler.updateTransportItemAndResultItem(
                targetTransportItem,
                objectTransportContext,
                iFlowData != null ? iFlowData.getModificationDate() : null,
                currentStateOfTrackedObject.getName(),
                () -> new TransportedCpiObject(
                    currentStateOfTrackedObject.getName(),
                    currentStateOfTrackedObject.getSwcName(),
                    TrackedObjectType.CPI_IFLOW
                ),
                true,
                batchMode
            );
        } catch (Exception ex) {
            log.error("rollbackTransportedCpiIFlow error: ", ex);
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            objectTransportContext.setErrorMessage(
                ExceptionUtils.getMessage(ex)
            );
        }
    }

    /**
     * Deletes and undeploys the iFlow when no pre-import state was recorded. Otherwise it
     * overwrites it with the previous version and reads it back, throwing if the read-back finds
     * nothing.
     */
    private CpiIntegrationObjectData updateOrDeleteCpiIFlow(
        Agent agent,
        TransportItem transportItem,
        String iFlowExternalId,
        IntegrationPackage integrationPackage,
        TrackedObject currentStateOfTrackedObject,
        String rollbackComment,
        byte[] payload
    ) {
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        // The deletion is addressed by the current iFlow name and also undeploys it, so no runtime
        // copy stays behind.
        if (transportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport() == null) {
            cpiIntegrationFlowClient.deleteAndUndeployIFlow(requestContext, currentStateOfTrackedObject.getName());
            return null;
        }
        TrackedObject trackedObjectForReverting = transportItem.getTrackedObjectForReverting();
        // The id is the current artifact's external id. Name, description and additional
        // attributes come from the previous version. The payload is the previous archive.
        UpdateIFlowRequest updateIFlowRequest = UpdateIFlowRequest.builder()
            .id(iFlowExternalId)
            .name(trackedObjectForReverting.getDisplayedName())
            .description(trackedObjectForReverting.getDeserializedAdditionalData().getArtifactDescription())
            .packageExternalId(integrationPackage.getExternalId())
            .packageTechnicalName(integrationPackage.getTechnicalName())
            .comment(rollbackComment)
            .additionalAttrs(trackedObjectForReverting.getDeserializedAdditionalData().getAdditionalAttributes())
            .bundledModel(payload)
            .build();

        // Sends the update. The following read-back confirms the result and supplies the
        // modification date.
        cpiIntegrationFlowClient.updateArtifact(requestContext, updateIFlowRequest);

        // Looks the artifact up by the previous version's name inside the target package.
        CpiIntegrationObjectData iFlowData = getArtifactData(agent, integrationPackage, trackedObjectForReverting.getName(), TrackedObjectType.CPI_IFLOW);
        if (iFlowData == null) {
            throw new ApplicationException(String.format(
                "Couldn't find integration flow %s",
                trackedObjectForReverting.getName()
            ));
        }
        return iFlowData;
    }

    /**
     * Uploads the stored external configuration of the version being restored, but only when it
     * exists and differs from the tenant. It returns whether anything was uploaded.
     */
    private boolean applyIFlowConfiguration(Agent agent, TrackedObject trackedObjectForReverting, RequestContext requestContext, boolean batchMode) {
        // Finds the configuration tracked object that belongs to the version being restored.
        TrackedObject iFlowConfigurationTrackedObject = trackedObjectSearchService.getIFlowConfigurationTrackedObject(trackedObjectForReverting, batchMode);
        // Stored configuration entries. An empty or null list means there is nothing to restore,
        // and the method returns false.
        List<CpiExternalConfiguration> cpiExternalConfigurations = iFlowConfigurationRetrieverFacade.getIFlowExternalConfigurationsFromDB(iFlowConfigurationTrackedObject, batchMode);
        if (CollectionUtils.isNotEmpty(cpiExternalConfigurations)) {
            // Compares the stored entries with the configuration now on the tenant for this iFlow
            // name.
            DiffReport diffReport = compareIFlowConfigurations(
                agent,
                trackedObjectForReverting.getName(),
                cpiExternalConfigurations
            );
            // An upload happens only when the comparison finds a difference. For example, an
            // unchanged configuration returns false and skips the upload.
            if (diffReport.isDiffExists()) {
                // Uploads the complete stored list, not only the entries that differ.
                cpiIntegrationFlowExternalConfigurationsClient.uploadCpiExternalConfiguration(
                    requestContext,
                    trackedObjectForReverting.getName(),
                    cpiExternalConfigurations
                );
                return true;
            }
            return false;
        }
        return false;
    }

    private void rollbackTransportedCpiArtifact(
        Agent agent,
        IntegrationPackage integrationPackage,
        TransportItem targetTransportItem,
        ObjectTransportContext objectTransportContext,
        TrackedObjectType objectType,
        String rollbackComment,
        boolean batchMode
    ) {
        // Any failure from the checks, the payload load or the tenant calls ends as SKIPPED with
        // the exception message.
        try {
            TrackedObject currentStateOfTrackedObject = objectTransportContext.getSourceTrackedObject();

            // Same package guard as in the iFlow handler. The request builders need the package's
            // external id and technical name.
            if (integrationPackage == null) {
                throw new ApplicationException(String.format(
                    "Couldn't find package %s",
                    currentStateOfTrackedObject.getSwcName()
                ));
            }

            // Previous archive, loaded the same way as for iFlows, through the archive id in the
            // stored additional data.
            byte[] payload = getPayloadOfObjectThatBeingRevertedIfItExists(
                trackedObject -> trackedObject.getDeserializedAdditionalData().getCpiArtifactArchiveId(),
                targetTransportItem,
                batchMode
            );

            // Dispatches by type. It returns null after a delete, or the data read back after an
            // update.
            CpiIntegrationObjectData cpiIntegrationObjectData = updateOrDeleteCpiArtifact(
                agent,
                targetTransportItem,
                currentStateOfTrackedObject.getExternalId(),
                integrationPackage,
                currentStateOfTrackedObject,
                rollbackComment,
                payload,
                objectType
            );

            // A null date means the artifact was deleted. The supplier records the artifact with
            // its current name and package.
            targetTransportItemHandler.updateTransportItemAndResultItem(
                targetTransportItem,
                objectTransportContext,
                cpiIntegrationObjectData != null ? cpiIntegrationObjectData.getModificationDate() : null,
                currentStateOfTrackedObject.getName(),
                () -> new TransportedCpiObject(
                    currentStateOfTrackedObject.getName(),
                    currentStateOfTrackedObject.getSwcName(),
                    objectType
                ),
                true,
                batchMode
            );
        } catch (Exception ex) {
            // This log entry covers every artifact type routed here, not only value mappings.
            log.error("rollbackTransportedValueMapping error: ", ex);
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            objectTransportContext.setErrorMessage(
                ExceptionUtils.getMessage(ex)
            );
        }
    }

    /**
     * Restores or deletes a string or binary partner directory parameter from its stored payload.
     * Errors end as SKIPPED on the context.
     */
    private void rollbackCpiPartnerDirectoryParameter(
        Agent agent,
        TransportItem targetTransportItem,
        ObjectTransportContext objectTransportContext,
        TrackedObjectType objectType,
        TransportProcess transportProcess,
        boolean batchMode
    ) {
        try {
            TrackedObject currentStateOfTrackedObject = objectTransportContext.getSourceTrackedObject();

            byte[] payload;
            // The previous version's content type decides how the payload is read. Types listed in
            // CpiTransportService.CONTENT_TYPES_WITHOUT_COMPRESSION use the uncompressed reader.
            if (targetTransportItem.getTrackedObjectForReverting() != null &&
                CpiTransportService.CONTENT_TYPES_WITHOUT_COMPRESSION.contains(
                    targetTransportItem.getTrackedObjectForReverting().getDeserializedAdditionalData().getContentType()
                )) {
                payload = getPayloadWithoutCompressionThatBeingRevertedIfItExists(
                    TrackedObject::getPayloadId,
                    targetTransportItem,
                    batchMode
                );
            } else {
                // Every other case, including an item with no reverting object, uses the default
                // payload reader.
                payload = getPayloadOfObjectThatBeingRevertedIfItExists(
                    TrackedObject::getPayloadId,
                    targetTransportItem,
                    batchMode
                );
            }

            // Returns null after a delete. Otherwise it returns the updated parameter.
            PartnerDirectoryParameter partnerDirectoryParameter = updateOrDeletePartnerDirectoryParameter(
                targetTransportItem,
                currentStateOfTrackedObject,
                objectType,
                transportProcess,
                payload,
                agent,
                batchMode
            );

            // A null date stands for a deletion. Otherwise the parameter's modification date is
            // recorded.
            targetTransportItemHandler.updateTransportItemAndResultItem(
                targetTransportItem,
                objectTransportContext,
                partnerDirectoryParameter != null ? partnerDirectoryParameter.getModificationDate() : null,
                currentStateOfTrackedObject.getName(),
                () -> new TransportedCpiObject(
                    currentStateOfTrackedObject.getName(),
                    currentStateOfTrackedObject.getSwcName(),
                    objectType
                ),
                true,
                batchMode
            );
        } catch (Exception ex) {
            log.error("rollbackCpiPartnerDirectoryParameter error: ", ex);
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            objectTransportContext.setErrorMessage(
                ExceptionUtils.getMessage(ex)
            );
        }
    }

    /**
     * Restores or deletes a user credential, OAuth2 client credential or secure parameter. The
     * stored credential and the JSON payload of the previous version are used for the restore.
     */
    private void rollbackSecurityContentObject(
        Agent agent,
        TransportItem targetTransportItem,
        ObjectTransportContext objectTransportContext,
        TrackedObjectType objectType,
        boolean batchMode
    ) {
        try {
            TrackedObject currentStateOfTrackedObject = objectTransportContext.getSourceTrackedObject();
            // Context for the delete or update call on the tenant.
            RequestContext requestContext = requestContextCreationService.createRequestContext(agent);

            // Stays null after a delete, so the recorded date is null in that case.
            SecurityContent securityContent = null;
            // No pre-import state: the object is deleted by its current name and type.
            if (targetTransportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport() == null) {
                securityContentObjectsServiceFacade.deleteSecurityContentObject(
                    requestContext,
                    currentStateOfTrackedObject.getName(),
                    objectType
                );
            } else {
                TrackedObject trackedObjectForReverting = targetTransportItem.getTrackedObjectForReverting();
                // The credential is stored separately and linked by the id of the previous
                // version's tracked object.
                SecurityContentCredential securityContentCredential = securityContentCredentialDao.selectByTrackedObjectId(
                    trackedObjectForReverting.getId()
                );

                // Without the stored credential, the object cannot be rebuilt. The validator
                // records the outcome, and the method returns without the usual item update.
                if (securityContentCredential == null) {
                    cpiObjectRollbackExecutionValidator.handleSecurityContentCredentialAbsence(
                        targetTransportItem,
                        objectTransportContext,
                        objectType,
                        trackedObjectForReverting.getName()
                    );
                    return;
                }

                // Notes on the item which stored credential was used for this restore.
                targetTransportItem.getDeserializedAdditionalData().setSourceSecurityContentCredentialId(securityContentCredential.getId());

                // The previous version's payload is stored as JSON text in the blob store. It is
                // parsed into a JSONObject for the request factory.
                BlobStoreEntry payloadEntry = blobStoreEntryDao.getById(trackedObjectForReverting.getPayloadId(), batchMode);
                JSONObject jsonObject = new JSONObject(payloadEntry.stringifyPayload().getStringifiedPayload());
                // The factory builds the request for the given type from the name, the credential
                // and the parsed JSON.
                SecurityContentRequest securityContentRequest = SecurityContentRequestFactory.createSecurityContentRequest(
                    objectType,
                    trackedObjectForReverting.getName(),
                    securityContentCredential,
                    jsonObject
                );
                securityContent = securityContentObjectsServiceFacade.updateSecurityContentObject(
                    requestContext,
                    securityContentRequest,
                    objectType
                );
            }

            // Uses the security content's deployedOn time as the modification date. It is null
            // after a delete.
            targetTransportItemHandler.updateTransportItemAndResultItem(
                targetTransportItem,
                objectTransportContext,
                securityContent != null ? securityContent.getDeployedOn() : null,
                currentStateOfTrackedObject.getName(),
                () -> new TransportedCpiObject(
                    currentStateOfTrackedObject.getName(),
                    currentStateOfTrackedObject.getSwcName(),
                    objectType
                ),
                true,
                batchMode
            );
        } catch (Exception ex) {
            log.error("rollbackSecurityContentObject error: ", ex);
            objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
            objectTransportContext.setErrorMessage(
                ExceptionUtils.getMessage(ex)
            );
        }
    }

    /**
     * Parses the parameter id and the pid from the tracked object name. It then deletes the
     * parameter, or rewrites it from the previous version's payload and returns it. A null update
     * result throws.
     */
    private PartnerDirectoryParameter updateOrDeletePartnerDirectoryParameter(
        TransportItem transportItem,
        TrackedObject currentStateOfTrackedObject,
        TrackedObjectType objectType,
        TransportProcess transportProcess,
        byte[] payload,
        Agent agent,
        boolean batchMode
    ) {
        // Both parts are parsed from the same current name, so the delete and the update address
        // the parameter as it exists now.
        String paramId = PartnerDirectoryUtils.retrieveParamIdFromName(currentStateOfTrackedObject.getName());
        String pid = PartnerDirectoryUtils.retrievePidFromName(currentStateOfTrackedObject.getName());
        // No pre-import state: a single-key delete for this parameter id, pid and type, scoped by
        // the agent id and organization.
        if (transportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport() == null) {
            PartnerDirectoryParameterKey partnerDirectoryParameterKey = new PartnerDirectoryParameterKey();
            partnerDirectoryParameterKey.setId(paramId);
            partnerDirectoryParameterKey.setPid(pid);
            partnerDirectoryParameterKey.setType(objectType);

            partnerDirectoryParametersServiceFacade.deletePartnerDirectoryParameters(
                Collections.singletonList(partnerDirectoryParameterKey),
                agent.getId(),
                agent.getOrganizationId(),
                batchMode
            );
            // Null tells the caller that the parameter was deleted, so no modification date is
            // recorded.
            return null;
        }
        // Builds the update request from the parsed ids, the loaded payload and the previous
        // version.
        PartnerDirectoryParameterRequest targetPartnerDirectoryParameterRequest = partnerDirectoryParametersServiceFacade.createPartnerDirectoryParameterRequest(
            paramId,
            pid,
            payload,
            transportItem.getTrackedObjectForReverting(),
            agent.getId()
        );
        // The update records the user who started the transport process, taken from the start
        // request.
        PartnerDirectoryParameter partnerDirectoryParameter = partnerDirectoryParametersServiceFacade.updatePartnerDirectoryParameter(
            targetPartnerDirectoryParameterRequest,
            agent,
            transportProcess.getStartTransportProcessRequest().getCreatorUserTechnicalId(),
            batchMode
        );

        // A null result is turned into an exception, which rollbackCpiPartnerDirectoryParameter
        // records as SKIPPED.
        if (partnerDirectoryParameter == null) {
            throw new ApplicationException(String.format(
                "Couldn't update binary param with pid %s and paramId %s",
                pid,
                paramId
            ));
        }
        return partnerDirectoryParameter;
    }

    /**
     * Routes to the type-specific update-or-delete method. Every branch returns null after a
     * delete or the read-back artifact data. An unlisted type throws IllegalArgumentException,
     * which the caller turns into SKIPPED.
     */
    private CpiIntegrationObjectData updateOrDeleteCpiArtifact(
        Agent agent,
        TransportItem transportItem,
        String artifactExternalId,
        IntegrationPackage integrationPackage,
        TrackedObject currentStateOfTrackedObject,
        String rollbackComment,
        byte[] payload,
        TrackedObjectType trackedObjectType
    ) {
        CpiIntegrationObjectData data;
        switch (trackedObjectType) {
            // Also covers iFlows, although processCpiObjects sends iFlows to their own handler.
            case CPI_IFLOW ->
                data = updateOrDeleteCpiIFlow(
                    agent,
                    transportItem,
                    artifactExternalId,
                    integrationPackage,
                    currentStateOfTrackedObject,
                    rollbackComment,
                    payload
                );
            case VALUE_MAPPING ->
                data = updateOrDeleteValueMapping(
                    agent,
                    transportItem,
                    artifactExternalId,
                    integrationPackage,
                    currentStateOfTrackedObject,
                    rollbackComment,
                    payload
                );
            case SCRIPT_COLLECTION ->
                data = updateOrDeleteScriptCollection(
                    agent,
                    transportItem,
                    artifactExternalId,
                    integrationPackage,
                    currentStateOfTrackedObject,
                    rollbackComment,
                    payload
                );
            case CPI_MESSAGE_MAPPING ->
                data = updateOrDeleteCpiMessageMapping(
                    agent,
                    transportItem,
                    artifactExternalId,
                    integrationPackage,
                    currentStateOfTrackedObject,
                    rollbackComment,
                    payload
                );
            case CPI_FUNCTION_LIBRARIES ->
                data = updateOrDeleteFunctionLibraries(
                    agent,
                    transportItem,
                    artifactExternalId,
                    integrationPackage,
                    currentStateOfTrackedObject,
                    rollbackComment,
                    payload
                );
            case CPI_IMPORTED_ARCHIVES ->
                data = updateOrDeleteImportedArchives(
                    agent,
                    transportItem,
                    artifactExternalId,
                    integrationPackage,
                    currentStateOfTrackedObject,
                    rollbackComment,
                    payload
                );
            default ->
                throw new IllegalArgumentException("Unexpected object type " + trackedObjectType);
        }
        return data;
    }

    /**
     * Deletes the value mapping when no pre-import state was recorded. Otherwise it overwrites it
     * with the previous version and reads it back, throwing if the read-back finds nothing.
     */
    private CpiIntegrationObjectData updateOrDeleteValueMapping(
        Agent agent,
        TransportItem transportItem,
        String valueMappingExternalId,
        IntegrationPackage integrationPackage,
        TrackedObject currentStateOfTrackedObject,
        String rollbackComment,
        byte[] payload
    ) {
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        // The delete needs the package external id as well as the artifact's id and name.
        if (transportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport() == null) {
            cpiValueMappingClient.deleteValueMapping(
                integrationPackage.getExternalId(),
                valueMappingExternalId,
                currentStateOfTrackedObject.getName(),
                requestContext
            );
            return null;
        }
        TrackedObject trackedObjectForReverting = transportItem.getTrackedObjectForReverting();
        // Like the iFlow request, this one carries the previous version's additional attributes.
        UpdateValueMappingRequest updateValueMappingRequest = UpdateValueMappingRequest.builder()
            .id(valueMappingExternalId)
            .name(trackedObjectForReverting.getDisplayedName())
            .description(trackedObjectForReverting.getDeserializedAdditionalData().getArtifactDescription())
            .packageExternalId(integrationPackage.getExternalId())
            .packageTechnicalName(integrationPackage.getTechnicalName())
            .comment(rollbackComment)
            .additionalAttrs(trackedObjectForReverting.getDeserializedAdditionalData().getAdditionalAttributes())
            .bundledModel(payload)
            .build();

        cpiValueMappingClient.updateArtifact(requestContext, updateValueMappingRequest);

        // Read back by the previous version's name. Its modification date becomes the item's
        // recorded date.
        CpiIntegrationObjectData valueMappingData = getArtifactData(agent, integrationPackage, trackedObjectForReverting.getName(), TrackedObjectType.VALUE_MAPPING);
        if (valueMappingData == null) {
            throw new ApplicationException(String.format(
                "Couldn't find Value Mapping %s",
                trackedObjectForReverting.getName()
            ));
        }
        return valueMappingData;
    }

    /**
     * Deletes or restores a script collection in the same way as a value mapping, through the
     * script collection client.
     */
    private CpiIntegrationObjectData updateOrDeleteScriptCollection(
        Agent agent,
        TransportItem transportItem,
        String scriptCollectionExternalId,
        IntegrationPackage integrationPackage,
        TrackedObject currentStateOfTrackedObject,
        String rollbackComment,
        byte[] payload
    ) {
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        if (transportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport() == null) {
            cpiScriptCollectionClient.deleteScriptCollection(
                integrationPackage.getExternalId(),
                scriptCollectionExternalId,
                currentStateOfTrackedObject.getName(),
                requestContext
            );
            return null;
        }
        TrackedObject trackedObjectForReverting = transportItem.getTrackedObjectForReverting();
        // This request has no additional attributes. Only iFlows and value mappings carry them.
        UpdateScriptCollectionRequest updateScriptCollectionRequest = UpdateScriptCollectionRequest.builder()
            .id(scriptCollectionExternalId)
            .name(trackedObjectForReverting.getDisplayedName())
            .description(trackedObjectForReverting.getDeserializedAdditionalData().getArtifactDescription())
            .packageExternalId(integrationPackage.getExternalId())
            .packageTechnicalName(integrationPackage.getTechnicalName())
            .comment(rollbackComment)
            .bundledModel(payload)
            .build();

        cpiScriptCollectionClient.updateArtifact(requestContext, updateScriptCollectionRequest);

        // A null read-back becomes an exception, so the handler marks the item SKIPPED.
        CpiIntegrationObjectData scriptCollectionData = getArtifactData(agent, integrationPackage, trackedObjectForReverting.getName(), TrackedObjectType.SCRIPT_COLLECTION);
        if (scriptCollectionData == null) {
            throw new ApplicationException(String.format(
                "Couldn't find script collection %s",
                trackedObjectForReverting.getName()
            ));
        }
        return scriptCollectionData;
    }

    /**
     * Deletes or restores function libraries through the runtime artifact client. The same client
     * also serves imported archives.
     */
    private CpiIntegrationObjectData updateOrDeleteFunctionLibraries(
        Agent agent,
        TransportItem transportItem,
        String functionLibrariesExternalId,
        IntegrationPackage integrationPackage,
        TrackedObject currentStateOfTrackedObject,
        String rollbackComment,
        byte[] payload
    ) {
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        if (transportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport() == null) {
            cpiRuntimeArtifactClient.deleteArtifact(
                integrationPackage.getExternalId(),
                functionLibrariesExternalId,
                currentStateOfTrackedObject.getName(),
                requestContext
            );
            return null;
        }
        TrackedObject trackedObjectForReverting = transportItem.getTrackedObjectForReverting();
        // Same fields as the script collection request, filled from the previous version and the
        // target package.
        UpdateFunctionLibrariesRequest updateFunctionLibrariesRequest = UpdateFunctionLibrariesRequest.builder()
            .id(functionLibrariesExternalId)
            .name(trackedObjectForReverting.getDisplayedName())
            .description(trackedObjectForReverting.getDeserializedAdditionalData().getArtifactDescription())
            .packageExternalId(integrationPackage.getExternalId())
            .packageTechnicalName(integrationPackage.getTechnicalName())
            .comment(rollbackComment)
            .bundledModel(payload)
            .build();

        cpiRuntimeArtifactClient.updateArtifact(requestContext, updateFunctionLibrariesRequest);
        // Read back by the previous version's name and the function libraries type.
        CpiIntegrationObjectData functionLibrariesData = getArtifactData(agent, integrationPackage, trackedObjectForReverting.getName(), TrackedObjectType.CPI_FUNCTION_LIBRARIES);
        if (functionLibrariesData == null) {
            throw new ApplicationException(String.format(
                "Couldn't find function libraries %s",
                trackedObjectForReverting.getName()
            ));
        }
        return functionLibrariesData;
    }

    /**
     * Deletes or restores imported archives through the same runtime artifact client as function
     * libraries.
     */
    private CpiIntegrationObjectData updateOrDeleteImportedArchives(
        Agent agent,
        TransportItem transportItem,
        String importedArchivesExternalId,
        IntegrationPackage integrationPackage,
        TrackedObject currentStateOfTrackedObject,
        String rollbackComment,
        byte[] payload
    ) {
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        if (transportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport() == null) {
            cpiRuntimeArtifactClient.deleteArtifact(
                integrationPackage.getExternalId(),
                importedArchivesExternalId,
                currentStateOfTrackedObject.getName(),
                requestContext
            );
            return null;
        }
        TrackedObject trackedObjectForReverting = transportItem.getTrackedObjectForReverting();
        // Same fields as the function libraries request.
        UpdateImportedArchivesRequest updateImportedArchivesRequest = UpdateImportedArchivesRequest.builder()
            .id(importedArchivesExternalId)
            .name(trackedObjectForReverting.getDisplayedName())
            .description(trackedObjectForReverting.getDeserializedAdditionalData().getArtifactDescription())
            .packageExternalId(integrationPackage.getExternalId())
            .packageTechnicalName(integrationPackage.getTechnicalName())
            .comment(rollbackComment)
            .bundledModel(payload)
            .build();

        cpiRuntimeArtifactClient.updateArtifact(requestContext, updateImportedArchivesRequest);

        // Read back by the previous version's name and the imported archives type. A null result
        // throws below.
        CpiIntegrationObjectData importedArchivesData = getArtifactData(agent, integrationPackage, trackedObjectForReverting.getName(), TrackedObjectType.CPI_IMPORTED_ARCHIVES);
        if (importedArchivesData == null) {
            throw new ApplicationException(String.format(
                "Couldn't find imported archives %s",
                trackedObjectForReverting.getName()
            ));
        }
        return importedArchivesData;
    }

    /**
     * Deletes or restores a message mapping through the message mapping client, with the same
     * steps as the other artifact types.
     */
    private CpiIntegrationObjectData updateOrDeleteCpiMessageMapping(
        Agent agent,
        TransportItem transportItem,
        String cpiMessageMappingExternalId,
        IntegrationPackage integrationPackage,
        TrackedObject currentStateOfTrackedObject,
        String rollbackComment,
        byte[] payload
    ) {
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        if (transportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport() == null) {
            cpiMessageMappingClient.deleteMessageMapping(
                integrationPackage.getExternalId(),
                cpiMessageMappingExternalId,
                currentStateOfTrackedObject.getName(),
                requestContext
            );
            return null;
        }
        TrackedObject trackedObjectForReverting = transportItem.getTrackedObjectForReverting();
        // Same fields as the script collection request. It has no additional attributes.
        UpdateMessageMappingRequest messageMappingRequest = UpdateMessageMappingRequest.builder()
            .id(cpiMessageMappingExternalId)
            .name(trackedObjectForReverting.getDisplayedName())
            .description(trackedObjectForReverting.getDeserializedAdditionalData().getArtifactDescription())
            .packageExternalId(integrationPackage.getExternalId())
            .packageTechnicalName(integrationPackage.getTechnicalName())
            .comment(rollbackComment)
            .bundledModel(payload)
            .build();

        cpiMessageMappingClient.updateArtifact(requestContext, messageMappingRequest);

        // Read back by the previous version's name and the message mapping type.
        CpiIntegrationObjectData cpiMessageMappingData = getArtifactData(agent, integrationPackage, trackedObjectForReverting.getName(), TrackedObjectType.CPI_MESSAGE_MAPPING);
        if (cpiMessageMappingData == null) {
            throw new ApplicationException(String.format(
                "Couldn't find cpi message mapping %s",
                trackedObjectForReverting.getName()
            ));
        }
        return cpiMessageMappingData;
    }

    /**
     * Used only in configuration-only mode. The item id and the created status are set only when
     * configuration changed. The item is always persisted, and a transported object is always
     * recorded.
     */
    private void updateTransportItemAndTransportTrackedObjectsResultItem(
        TrackedObject currentStateOfTrackedObject,
        TransportItem targetTransportItem,
        ObjectTransportContext objectTransportContext,
        boolean iFlowConfigurationApplied
    ) {
        if (iFlowConfigurationApplied) {
            objectTransportContext.setTransportItemId(targetTransportItem.getId());
            objectTransportContext.setStatus(TransportProcessStatus.OBJECT_CREATED_ON_THE_TARGET_SYSTEM);
        }
        // This overload is called without the batch flag, unlike the other transportDao calls in
        // this class.
        transportDao.updateTransportItem(targetTransportItem);
        // Recorded as an iFlow with its current name and package, even when nothing was uploaded.
        // processIFlowConfiguration only returns it when the status is created.
        objectTransportContext.setTransportedObject(new TransportedCpiObject(
            currentStateOfTrackedObject.getName(),
            currentStateOfTrackedObject.getSwcName(),
            TrackedObjectType.CPI_IFLOW
        ));
    }


}

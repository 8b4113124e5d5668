/*
 * Copies objects from the prev landscape item to the target one, using source-side tracked objects
 * for names, configuration and resources. transport groups items by landscape item and processes
 * packages first. It then maps each prev package name to its prev and target package and
 * dispatches every other allowed type through processCpiObjects to a per-type method. The artifact
 * methods read the stored archive, rewrite ids when the name changes, update an existing target
 * artifact or create and then update it, reread it, optionally deploy it, and record the outcome
 * on the shared ObjectTransportContext. A configuration-only transport takes
 * processIFlowConfiguration instead, and getIFlowBpmnPayload serves one iFlow's new or previous
 * model.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.cpi;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.commons.Assert;
import com.garravan.commons.Utils;
import com.garravan.diff.core.dto.DiffReport;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.CpiFunctionLibrariesClient;
import com.garravan.integration.cpi.client.CpiImportedArchivesClient;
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
import com.garravan.integration.cpi.entity.designtime_artifacts.AdditionalAttributes;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateFunctionLibrariesRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateIFlowRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateImportedArchivesRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateMessageMappingRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateOrUpdatePackageRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateScriptCollectionRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateValueMappingRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.IntegrationPackage;
import com.garravan.integration.cpi.entity.designtime_artifacts.UpdateFunctionLibrariesRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.UpdateIFlowRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.UpdateImportedArchivesRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.UpdateMessageMappingRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.UpdateScriptCollectionRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.UpdateValueMappingRequest;
import com.garravan.integration.cpi.entity.lock.exception.CpiEntityIsLockedException;
import com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.integration.cpi.entity.security.SecurityContent;
import com.garravan.integration.cpi.entity.security.request.SecurityContentRequest;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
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
import com.garravan.irt.common.model.SecurityContentReference;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.cpiobjectmodel.CpiFunctionLibrariesModel;
import com.garravan.irt.common.model.cpiobjectmodel.CpiImportedArchivesModel;
import com.garravan.irt.common.model.cpiobjectmodel.CpiMessageMappingModel;
import com.garravan.irt.common.model.cpiobjectmodel.CpiObjectModel;
import com.garravan.irt.common.model.cpiobjectmodel.IFlowModel;
import com.garravan.irt.common.model.cpiobjectmodel.ReferenceResourcesReplacementInfo;
import com.garravan.irt.common.model.cpiobjectmodel.ScriptCollectionModel;
import com.garravan.irt.common.model.cpiobjectmodel.ValueMappingModel;
import com.garravan.irt.common.model.ctt.TechnicalNameAndDisplayedName;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRule;
import com.garravan.irt.common.model.devops.parametermappingrules.RuleType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportConfigurationDataType;
import com.garravan.irt.common.model.enumeration.TransportItemStatus;
import com.garravan.irt.common.model.partnerdirectory.PartnerDirectoryParameterRequest;
import com.garravan.irt.common.model.partnerdirectory.utils.PartnerDirectoryUtils;
import com.garravan.irt.common.model.testcaserunning.TestCaseRunningMode;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.common.model.util.IFlowModelParser;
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
import com.garravan.irt.devops.transport.TransportEntitiesContextFactory;
import com.garravan.irt.devops.transport.cpi.CpiObjectModelFactory;
import com.garravan.irt.devops.transport.cpi.CpiSecurityContentReferenceService;
import com.garravan.irt.devops.transport.dto.CurrentTransportConfiguration;
import com.garravan.irt.devops.transport.dto.SecurityContentReferenceStorage;
import com.garravan.irt.devops.transport.dto.TransportEntitiesContext;
import com.garravan.irt.devops.transport.exception.CpiEntityIsLockedExceptionHandler;
import com.garravan.irt.devops.transport.exception.DefaultExceptionHandler;
import com.garravan.irt.devops.transport.transportconfiguration.TransportConfigurationSimpleService;
import com.garravan.irt.devops.transport.transportconfiguration.cpi.CpiIFlowTransportConfigurationService;
import com.garravan.irt.devops.transport.transportconfiguration.cpi.CpiTransportConfigurationUtils;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.TicketInformationCreator;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus;
import com.garravan.irt.devops.transport.transportprocess.domain.cpi.TransportedCpiObject;
import com.garravan.irt.devops.transport.transportprocess.execution.TargetTransportItemHandler;
import com.garravan.irt.devops.transport.transportprocess.execution.TransportProgressTracer;
import com.garravan.irt.devops.transport.transportprocess.execution.cpi.validation.CpiObjectImportExecutionValidator;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class CpiTransportService extends AbstractCpiTransportService {

    /**
     * Content types whose stored binary parameter bytes are sent as they are;
     * retrieveBinaryParameterPayloadUsingParamIdAndContentTypeCriteria calls
     * getDecompressedPayload for any other type. Matching uses List.contains, so it is exact and
     * case-sensitive: "zip" matches, but "ZIP" or a null content type takes the decompressing
     * branch.
     */
    public static final List<String> CONTENT_TYPES_WITHOUT_COMPRESSION = ImmutableList.of("zip", "gz", "zlib", "crt");

    /**
     * Collaborators kept by this subclass, each set once in the constructor.
     * trackedObjectSearchService is stored here and is not forwarded to the superclass.
     */
    private final CpiSecurityContentReferenceService cpiSecurityContentReferenceService;
    private final CpiIFlowTransportConfigurationService cpiIFlowTransportConfigurationService;
    private final TransportEntitiesContextFactory transportEntitiesContextFactory;
    private final CpiObjectModelFactory cpiObjectModelFactory;
    private final TransportProgressTracer transportProgressTracer;
    private final CpiFunctionLibrariesClient cpiFunctionLibrariesClient;
    private final CpiImportedArchivesClient cpiImportedArchivesClient;
    private final PartnerDirectoryParametersServiceFacade partnerDirectoryParametersServiceFacade;
    private final CpiObjectImportExecutionValidator cpiObjectImportExecutionValidator;
    private final TicketInformationCreator ticketInformationCreator;
    private final TrackedObjectSearchService trackedObjectSearchService;

    public CpiTransportService(
        CpiSecurityContentReferenceService cpiSecurityContentReferenceService,
        CpiIFlowTransportConfigurationService cpiIFlowTransportConfigurationService,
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
        TrackedObjectSearchService trackedObjectSearchService,
        CpiRuntimeArtifactClient cpiRuntimeArtifactClient,
        TransportEntitiesContextFactory transportEntitiesContextFactory,
        CpiObjectModelFactory cpiObjectModelFactory,
        TargetTransportItemHandler targetTransportItemHandler,
        TransportProgressTracer transportProgressTracer,
        CpiIntegrationDocumentClient cpiIntegrationDocumentClient,
        IntegrationPackageCustomTagsClient integrationPackageCustomTagsClient,
        CustomTagsConfigurationClient customTagsConfigurationClient,
        RequestContextCreationService requestContextCreationService,
        TrackedObjectsComparisonServiceFacade trackedObjectsComparisonServiceFacade,
        SecurityContentObjectsServiceFacade securityContentObjectsServiceFacade,
        CpiFunctionLibrariesClient cpiFunctionLibrariesClient,
        CpiImportedArchivesClient cpiImportedArchivesClient,
        PartnerDirectoryParametersServiceFacade partnerDirectoryParametersServiceFacade,
        TicketInformationCreator ticketInformationCreator,
        CpiObjectImportExecutionValidator cpiObjectImportExecutionValidator
    ) {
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
        this.cpiSecurityContentReferenceService = cpiSecurityContentReferenceService;
        this.cpiIFlowTransportConfigurationService = cpiIFlowTransportConfigurationService;
        this.transportEntitiesContextFactory = transportEntitiesContextFactory;
        this.cpiObjectModelFactory = cpiObjectModelFactory;
        this.transportProgressTracer = transportProgressTracer;
        this.cpiFunctionLibrariesClient = cpiFunctionLibrariesClient;
        this.cpiImportedArchivesClient = cpiImportedArchivesClient;
        this.partnerDirectoryParametersServiceFacade = partnerDirectoryParametersServiceFacade;
        this.cpiObjectImportExecutionValidator = cpiObjectImportExecutionValidator;
        this.ticketInformationCreator = ticketInformationCreator;
        this.trackedObjectSearchService = trackedObjectSearchService;
    }

    /**
     * Entry point for one transport step from the prev landscape item to the target one, run
     * inside a single Spring transaction. processedObjectIdsPerTypeMap belongs to the caller and
     * is filled here. Each handled type gets an inner map, created on first use, which collects
     * the ObjectTransportContext of each processed object keyed by its new technical name.
     * processCpiObjects also passes that map to the validator. Agents, landscape items and the
     * transport itself all come from the start request held by transportProcess.
     */
    @Transactional
    public void transport(TransportProcess transportProcess, Map<TrackedObjectType, Map<String, ObjectTransportContext>> processedObjectIdsPerTypeMap) {
        // Always false on this path, and each downstream method that takes batchMode receives this
        // value.
        boolean batchMode = false;
        Transport transport = transportProcess.getStartTransportProcessRequest().getTransport();
        LandscapeItem sourceLandscapeItem = transportProcess.getStartTransportProcessRequest().getSourceLandscapeItem();
        LandscapeItem prevLandscapeItem = transportProcess.getStartTransportProcessRequest().getPrevLandscapeItem();
        LandscapeItem targetLandscapeItem = transportProcess.getStartTransportProcessRequest().getTargetLandscapeItem();

        // Groups every item of the transport by landscape item id. The three lists read below are
        // slices of this one map, so landscape items that share an id get the same list.
        Map<String, List<TransportItem>> landscapeIdToTransportItems = Utils.buildMultiValueMapFromList(
            transport.getTransportItems(),
            TransportItem::getLandscapeItemId,
            TransportItem::getSelf
        );

        List<TransportItem> sourceTransportItems = landscapeIdToTransportItems.get(sourceLandscapeItem.getId());
        List<TransportItem> prevTransportItems = landscapeIdToTransportItems.get(prevLandscapeItem.getId());
        List<TransportItem> targetTransportItems = landscapeIdToTransportItems.get(targetLandscapeItem.getId());

        // Target items are keyed by the id of the prev item they follow, which gives
        // processCpiObjects a direct step from a prev item to its target item. Source items are
        // keyed by their own id, so a prev item can reach its source through
        // getSourceTransportItemId.
        Map<String, TransportItem> prevTransportItemIdToTargetTransportItemMap = Utils.buildIdToObjectMap(targetTransportItems, TransportItem::getPrevTransportItemId);
        Map<String, TransportItem> sourceTransportItemIdToSourceTransportItemMap = Utils.buildIdToObjectMap(sourceTransportItems, TransportItem::getId);
        Agent sourceAgent = transportProcess.getStartTransportProcessRequest().getSourceAgent();
        Agent prevAgent = transportProcess.getStartTransportProcessRequest().getPrevAgent();
        Agent targetAgent = transportProcess.getStartTransportProcessRequest().getTargetAgent();

        // A configuration-only transport skips the artifact copy entirely and goes to
        // processIFlowConfiguration in the else branch, which touches iFlows only.
        if (!transport.getDeserializedAdditionalData().isImportOnlyIFlowConfiguration()) {
            // Besides grouping by type, these calls attach the freshly loaded tracked objects to
            // the items. The package-name loop below and processCpiObjects read them back through
            // getTrackedObject. A missing or deleted object on either side throws before any
            // object is transported.
            Map<TrackedObjectType, List<TransportItem>> trackedObjectTypeToSourceTransportItems = getTrackedObjectTypeToTransportItems(sourceTransportItems, sourceAgent.getOrganizationId(), "source");
            Map<TrackedObjectType, List<TransportItem>> trackedObjectTypeToPrevTransportItems = getTrackedObjectTypeToTransportItems(prevTransportItems, prevAgent.getOrganizationId(), "prev");

            // Packages run before getPrevAndTargetPackage looks up target packages below, so a
            // target package created in this pass is found by that lookup. The null package map
            // makes processCpiObjects pass a null package pair, which only the PACKAGE case
            // accepts.
            processCpiObjects(
                transportProcess,
                processedObjectIdsPerTypeMap.computeIfAbsent(TrackedObjectType.PACKAGE, key -> new HashMap<>()),
                sourceTransportItemIdToSourceTransportItemMap,
                prevTransportItemIdToTargetTransportItemMap,
                trackedObjectTypeToPrevTransportItems,
                TrackedObjectType.PACKAGE,
                transport.getLandscape(),
                null,
                batchMode);

            // Filled below and read by processCpiObjects for every non-package type, to find the
            // prev and target package of each object.
            Map<String, Pair<IntegrationPackage, IntegrationPackage>> prevPackageTechnicalNameToPrevPackageAndTargetPackage = new HashMap<>();
            // Distinct pairs of swc name and package displayed name taken from the source objects;
            // the swc name serves as the source package technical name. The set keeps each pair
            // once, so ten iFlows of one package lead to one package lookup. The displayed name is
            // carried along but not read later.
            Set<Pair<String, String>> sourceTechnicalPackageNameAndDisplayedNameSet = new HashSet<>();

            for (Map.Entry<TrackedObjectType, List<TransportItem>> trackedObjectTypeToTransportItems : trackedObjectTypeToSourceTransportItems.entrySet()) {
                var trackedObjectType = trackedObjectTypeToTransportItems.getKey();
                var transportItems = trackedObjectTypeToTransportItems.getValue();

                // Package objects, partner directory and security content objects, and TPM objects
                // are left out, so their swc names never trigger a package lookup.
                if (
                    !TrackedObjectType.PACKAGE.equals(trackedObjectType) &&
                        !TrackedObjectType.isPartnerDirectoryOrSecurityContentObject(trackedObjectType) &&
                        !TrackedObjectType.isTpmObject(trackedObjectType)) {
                    for (var transportItem : transportItems) {
                        sourceTechnicalPackageNameAndDisplayedNameSet.add(
                            new ImmutablePair<>(
                                transportItem.getTrackedObject().getSwcName(),
                                transportItem.getTrackedObject().getDeserializedAdditionalData().getPackageDisplayedName()
                            )
                        );
                    }
                }
            }

            // For each distinct source package name, fetches the prev and target packages whose
            // names the landscape rules derive from it. A package absent on its agent comes back
            // as null in its slot of the pair.
            for (var sourceTechnicalPackageNameAndDisplayedName : sourceTechnicalPackageNameAndDisplayedNameSet) {
                var prevAndTargetPackage = getPrevAndTargetPackage(
                    prevAgent,
                    targetAgent,
                    sourceTechnicalPackageNameAndDisplayedName.getLeft(),
                    prevLandscapeItem,
                    targetLandscapeItem,
                    transport.getLandscape()
                );

                // The key is the prev package's technical name because processCpiObjects looks it
                // up by the prev object's swc name. If the prev package is not found, getLeft() is
                // null and no entry is added.
                if (prevAndTargetPackage.getLeft() != null) {
                    prevPackageTechnicalNameToPrevPackageAndTargetPackage.put(prevAndTargetPackage.getLeft().getTechnicalName(), prevAndTargetPackage);
                }
            }

            // The list order returned by getCpiTypesAllowedForTransport(true) is the processing
            // order for the remaining types. PACKAGE is skipped because it ran above, and TPM
            // types are not transported by this loop.
            List<TrackedObjectType> cpiTypesAllowedForTransport = TrackedObjectType.getCpiTypesAllowedForTransport(true);
            for (TrackedObjectType trackedObjectType : cpiTypesAllowedForTransport) {
                if (trackedObjectType == TrackedObjectType.PACKAGE || TrackedObjectType.isTpmObject(trackedObjectType)) {
                    continue;
                }

                processCpiObjects(
                    transportProcess,
                    processedObjectIdsPerTypeMap.computeIfAbsent(trackedObjectType, key -> new HashMap<>()),
                    sourceTransportItemIdToSourceTransportItemMap,
                    prevTransportItemIdToTargetTransportItemMap,
                    trackedObjectTypeToPrevTransportItems,
                    trackedObjectType,
                    transport.getLandscape(),
                    prevPackageTechnicalNameToPrevPackageAndTargetPackage,
                    batchMode
                );
            }
        } else {
            // This branch works from source items directly. Target items are matched by source
            // item id, and neither prev items nor the package map take part.
            processIFlowConfiguration(
                transportProcess,
                processedObjectIdsPerTypeMap.computeIfAbsent(TrackedObjectType.CPI_IFLOW, key -> new HashMap<>()),
                transport,
                sourceTransportItems,
                targetTransportItems,
                batchMode
            );
        }
    }

    /**
     * Returns iFlow model bytes for one target transport item: newVersion true gives the model
     * that is, or would be, on the target, and false gives the one it replaces. After a successful
     * import both come from stored tracked objects, the imported version and its
     * previousVersionId. Otherwise the new model is built on the fly by cpiObjectModelFactory and
     * the current one is loaded from the target system. A null result means there is no earlier
     * model.
     */
    public byte[] getIFlowBpmnPayload(String targetTransportItemId, boolean newVersion, String organizationId) {
        log.debug("#getIFlowBpmnPayload(String targetTransportItemId, String organizationId): {}, {}", targetTransportItemId, organizationId);

        boolean batchMode = false;

        // Builds the transport context for the target item and the new technical and displayed
        // names. It throws ApplicationException when the target agent is not on the CPI platform
        // or the source object is not an iFlow.
        GetTransportEntitiesContextAndNewIFlowMetadata getTransportEntitiesContextAndNewIFlowMetadata = new GetTransportEntitiesContextAndNewIFlowMetadata(targetTransportItemId, organizationId).invoke();
        TransportEntitiesContext transportEntitiesContext = getTransportEntitiesContextAndNewIFlowMetadata.getTransportEntitiesContext();
        TechnicalNameAndDisplayedName newTechnicalNameAndNewDisplayedName = getTransportEntitiesContextAndNewIFlowMetadata.getNewTechnicalNameAndNewDisplayedName();

        // Only IMPORTED_SUCCESSFULLY reads stored versions. Any other status, failed imports
        // included, previews what the transport would write and what the target holds now.
        if (transportEntitiesContext.getTargetTransportItem().getStatus().equals(TransportItemStatus.IMPORTED_SUCCESSFULLY)) {
            var importedVersion = transportEntitiesContext.findTargetTrackedObject(newTechnicalNameAndNewDisplayedName.getTechnicalName(), true, false);

            if (newVersion) {
                // The new model is the decompressed payload of the imported tracked object itself.
                return importedVersion.getPayloadEntry().getDecompressedPayload();
            }

            // previous version
            if (importedVersion.getPreviousVersionId() == null) {
                return null;
            }

            // Loads the earlier version, with its payload, from the same organization as the
            // imported version.
            TrackedObject previousVersion = trackedObjectSearchService.getByIdAndOrganizationIdWithPayload(importedVersion.getPreviousVersionId(), importedVersion.getOrganizationId(), false);
            return previousVersion.getPayloadEntry().getDecompressedPayload();
        } else {
            if (newVersion) {
                // Builds, without importing anything, the model the transport would produce under
                // the new names. It returns the XML bytes taken from the right side of the pair
                // from getModelXml.
                return cpiObjectModelFactory
                    .create(
                        transportEntitiesContext,
                        newTechnicalNameAndNewDisplayedName.getTechnicalName(),
                        newTechnicalNameAndNewDisplayedName.getDisplayedName(),
                        false
                    )
                    .getModelXml()
                    .getRight();
            }

            // An empty Optional from the factory, meaning no model was loaded from the target,
            // becomes null for the caller.
            return getExistingCpiObjectModel(transportEntitiesContext, newTechnicalNameAndNewDisplayedName.getTechnicalName(), false)
                .map(cpiObjectModel -> cpiObjectModel.getModelXml().getRight())
                .orElse(null);
        }
    }

    /**
     * Loads the non-deleted tracked objects of the given items in one search, attaches each object
     * to its item and groups the items by object type. Any item whose object is not found aborts
     * the whole call with ApplicationException. The message says "was deleted" when the item
     * already carried a deleted object, and "wasn't found" otherwise. sourceOrPrev only labels
     * those messages, and an empty input list gives an empty map.
     */
    private Map<TrackedObjectType, List<TransportItem>> getTrackedObjectTypeToTransportItems(
        List<TransportItem> transportItems,
        String organizationId,
        String sourceOrPrev
    ) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setTrackedObjectIds(Utils.getValuesList(transportItems, TransportItem::getTrackedObjectId));
        // Deleted objects are filtered out of the search. A deleted object therefore shows up
        // below as an absent map entry, and is told apart only by the deleted flag on the object
        // the item already held.
        trackedObjectSearchCriteria.setIsDeleted(false);

        var trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, false);
        Map<String, TrackedObject> trackedObjectMap = Utils.buildIdToObjectMap(trackedObjects, TrackedObject::getId);

        var trackedObjectTypeToTransportItems = new HashMap<TrackedObjectType, List<TransportItem>>();
        for (var transportItem : transportItems) {
            var trackedObject = trackedObjectMap.get(transportItem.getTrackedObjectId());
            // The deleted case is checked first so its message is more specific than the generic
            // "wasn't found" that follows.
            if (trackedObject == null && transportItem.getTrackedObject() != null && transportItem.getTrackedObject().isDeleted()) {
                log.error(String.format("Unexpected state: %s tracked object with name %s was deleted!", sourceOrPrev, transportItem.getTrackedObject().getName()));
                throw new ApplicationException(String.format("Unexpected state: %s tracked object with name %s was deleted!", sourceOrPrev, transportItem.getTrackedObject().getName()));
            }
            if (trackedObject == null) {
                log.error("Unexpected state: {} tracked object wasn't found!", sourceOrPrev);
                throw new ApplicationException(String.format("Unexpected state: %s tracked object wasn't found!", sourceOrPrev));
            }

            // Replaces the object the item carried with the loaded one, and that loaded object is
            // what later steps read.
            transportItem.setTrackedObject(trackedObject);

            // Within each type list, items follow the order of the given list, which is the order
            // processCpiObjects transports them in.
            var transportItemsByObjectType = trackedObjectTypeToTransportItems.computeIfAbsent(
                trackedObject.getObjectType(),
                k -> new ArrayList<>()
            );
            transportItemsByObjectType.add(transportItem);
        }

        return trackedObjectTypeToTransportItems;
    }

    /**
     * Transports every prev item of one type in list order. For each item it resolves the target
     * item through the prev id and the source item through the prev item or its source id. It
     * derives the new names from the source object and asks the validator whether the import may
     * start. If so, it dispatches by type. Failures outside the per-type methods are caught per
     * item, and the context, if present, becomes SKIPPED with the exception message. In finally,
     * each context not handled by another transport is stored under the new name and progress is
     * traced.
     */
    private void processCpiObjects(TransportProcess transportProcess,
                                   Map<String, ObjectTransportContext> alreadyProcessedCpiObjectsMap,
                                   Map<String, TransportItem> sourceTransportItemIdToSourceTransportItemMap,
                                   Map<String, TransportItem> prevTransportItemIdToTargetTransportItemMap,
                                   Map<TrackedObjectType, List<TransportItem>> trackedObjectTypeToPrevTransportItems,
                                   TrackedObjectType trackedObjectType,
                                   Landscape landscape,
                                   Map<String, Pair<IntegrationPackage, IntegrationPackage>> prevPackageTechnicalNameToPrevPackageAndTargetPackage,
                                   boolean batchMode) {
        // Start time for the total duration logged at the end of this type.
        long methodProcessingStartTime = System.currentTimeMillis();
        List<TransportItem> prevTransportItems = trackedObjectTypeToPrevTransportItems.get(trackedObjectType);
        // A type with no prev items returns before logging anything, so absent types add no
        // progress lines.
        if (CollectionUtils.isEmpty(prevTransportItems)) {
            return;
        }

        transportProcess.logProgress(String.format("Processing transport of %d %s objects", prevTransportItems.size(), trackedObjectType.getTitle()));

        Agent sourceAgent = transportProcess.getStartTransportProcessRequest().getSourceAgent();
        Agent prevAgent = transportProcess.getStartTransportProcessRequest().getPrevAgent();
        Agent targetAgent = transportProcess.getStartTransportProcessRequest().getTargetAgent();
        LandscapeItem sourceLandscapeItem = transportProcess.getStartTransportProcessRequest().getSourceLandscapeItem();
        LandscapeItem prevLandscapeItem = transportProcess.getStartTransportProcessRequest().getPrevLandscapeItem();
        LandscapeItem targetLandscapeItem = transportProcess.getStartTransportProcessRequest().getTargetLandscapeItem();
        Transport transport = transportProcess.getStartTransportProcessRequest().getTransport();

        // Id index over every item of the transport, handed to the validator as is.
        Map<String, TransportItem> transportItemsMap = Utils.buildIdToObjectMap(transport.getTransportItems(), TransportItem::getId);

        // Items are handled one by one in list order. A failure in one item is caught inside the
        // loop body, so the next item still runs.
        for (int indexOfTransportItemInTheList = 0; indexOfTransportItemInTheList < prevTransportItems.size(); indexOfTransportItemInTheList++) {
            long iterationStartTime = System.currentTimeMillis();
            TransportItem prevTransportItem = prevTransportItems.get(indexOfTransportItemInTheList);
            // Declared outside the try so that catch and finally can see how far the iteration
            // got. Each stays null if the failure came before its assignment.
            ObjectTransportContext objectTransportContext = null;
            String newCpiObjectId = null;
            TransportItem targetTransportItem = null;

            try {
                TrackedObject prevTrackedObject = prevTransportItem.getTrackedObject();
                targetTransportItem = prevTransportItemIdToTargetTransportItemMap.get(prevTransportItem.getId());

                // A prev item that is itself a source item is its own key; any other prev item is
                // keyed by its stored source item id.
                TransportItem sourceTransportItem = sourceTransportItemIdToSourceTransportItemMap.get(
                    prevTransportItem.isSourceTransportItem() ?
                        prevTransportItem.getId() :
                        prevTransportItem.getSourceTransportItemId()
                );

                // Neither lookup is null-checked. A missing source or target item throws here
                // while objectTransportContext is still null, so the catch only logs, finally
                // stores nothing and the tracer gets a null context.
                TrackedObject sourceTrackedObject = sourceTransportItem.getTrackedObject();
                objectTransportContext = transportProcess.getResultItemByTargetTransportItemId(targetTransportItem.getId());

                // Names are derived from the source object's name and displayed name, using the
                // landscape rules for this type and the target landscape item, not from the prev
                // object. newCpiObjectId is the key this item is stored under in
                // alreadyProcessedCpiObjectsMap.
                TechnicalNameAndDisplayedName newTechnicalNameAndNewDisplayedName = CpiTransportConfigurationUtils.getNewTechnicalNameAndNewDisplayedName(
                    sourceTrackedObject.getName(),
                    sourceTrackedObject.getDisplayedName(),
                    targetLandscapeItem,
                    trackedObjectType,
                    landscape
                );

                newCpiObjectId = newTechnicalNameAndNewDisplayedName.getTechnicalName();
                String newCpiObjectName = newTechnicalNameAndNewDisplayedName.getDisplayedName();
                // Produces a line such as "2/5: processing <type title> <new id> (<new name>)
                // mapped from <source name> (<source displayed name>)", with a one-based position.
                transportProcess.logProgress(String.format(
                    "%d/%d: processing %s %s (%s) mapped from %s (%s)",
                    indexOfTransportItemInTheList + 1,
                    prevTransportItems.size(),
                    trackedObjectType.getTitle(),
                    newCpiObjectId,
                    newCpiObjectName,
                    sourceTrackedObject.getName(),
                    sourceTrackedObject.getDisplayedName()
                ));
                transportProcess.syncResult();

                // Three cases. A null package map, which happens in the PACKAGE pass, gives null.
                // A map without the prev object's swc name gives a pair of nulls, which the
                // artifact methods reject through their Assert.notNull checks. Otherwise the pair
                // stored for that prev package name is used.
                Pair<IntegrationPackage, IntegrationPackage> prevPackageAndTargetPackage = (prevPackageTechnicalNameToPrevPackageAndTargetPackage != null) ?
                    prevPackageTechnicalNameToPrevPackageAndTargetPackage.getOrDefault(prevTrackedObject.getSwcName(), new ImmutablePair<>(null, null)) :
                    null;

                // iFlow configuration object id recorded on the transport process for this source
                // object's id, or null when none is recorded; the validator receives it as is.
                String iflowConfigurationTrackedObjectIdRelatedToIFlowBeforeSynchronization = transportProcess
                    .getTrackedObjectIFlowIdToIFlowConfigurationId()
                    .get(sourceTrackedObject.getId());

                // When the validator returns false, no transport method runs for this item, yet
                // its context is still stored and traced in finally.
                // isSuppressValidationWhenPossible from the start request is passed through
                // unchanged.
                final boolean possibleToStartImport = cpiObjectImportExecutionValidator.validateIfItIsPossibleToPerformImport(
                    objectTransportContext,
                    targetAgent,
                    newCpiObjectId,
                    trackedObjectType,
                    transport,
                    targetLandscapeItem,
                    prevTransportItem,
                    targetTransportItem,
                    transportItemsMap,
                    prevPackageAndTargetPackage,
                    iflowConfigurationTrackedObjectIdRelatedToIFlowBeforeSynchronization,
                    alreadyProcessedCpiObjectsMap,
                    transportProcess.getStartTransportProcessRequest().isSuppressValidationWhenPossible()
                );

                // Built for every item, though only the artifact types pass it on, as the change
                // comment of their update requests. With a null pair, as in the PACKAGE pass, the
                // prev package argument is null.
                final String ticketInformation = ticketInformationCreator.createTicketInformation(
                    transport,
                    sourceTrackedObject,
                    landscape,
                    prevPackageAndTargetPackage != null ? prevPackageAndTargetPackage.getLeft() : null,
                    sourceAgent,
                    false
                );

                if (possibleToStartImport) {
                    // Each listed case calls a method that catches its own exceptions and hands
                    // them to an exception handler with the context. Only an unlisted type throws
                    // from here.
                    switch (trackedObjectType) {
                        case PACKAGE:
                            transportPackage(
                                prevAgent,
                                targetAgent,
                                transportProcess,
                                targetTransportItem,
                                newCpiObjectId,
                                newCpiObjectName,
                                objectTransportContext,
                                batchMode
                            );
                            break;
                        case CPI_IFLOW:
                            // The iFlow case alone also gets the source agent and source landscape
                            // item, which applyIFlowConfiguration uses to load and apply the
                            // source side's transport configuration.
                            transportCpiIFlow(
                                sourceAgent,
                                prevAgent,
                                targetAgent,
                                prevPackageAndTargetPackage.getLeft(),
                                prevPackageAndTargetPackage.getRight(),
                                landscape,
                                sourceLandscapeItem,
                                targetLandscapeItem,
                                prevLandscapeItem,
                                sourceTransportItem,
                                targetTransportItem,
                                newCpiObjectId,
                                newCpiObjectName,
                                objectTransportContext,
                                batchMode,
                                ticketInformation
                            );
                            break;
                        case VALUE_MAPPING:
                            transportValueMapping(
                                prevAgent,
                                targetAgent,
                                prevPackageAndTargetPackage.getLeft(),
                                prevPackageAndTargetPackage.getRight(),
                                targetLandscapeItem,
                                targetTransportItem,
                                newCpiObjectId,
                                newCpiObjectName,
                                ticketInformation,
                                objectTransportContext,
                                batchMode
                            );
                            break;
                        case SCRIPT_COLLECTION:
                            transportScriptCollection(
                                prevAgent,
                                targetAgent,
                                prevPackageAndTargetPackage.getLeft(),
                                prevPackageAndTargetPackage.getRight(),
                                targetLandscapeItem,
                                targetTransportItem,
                                newCpiObjectId,
                                newCpiObjectName,
                                ticketInformation,
                                objectTransportContext,
                                batchMode
                            );
                            break;

                        case CPI_MESSAGE_MAPPING:
                            transportCpiMessageMapping(
                                prevAgent,
                                targetAgent,
                                prevPackageAndTargetPackage.getLeft(),
                                prevPackageAndTargetPackage.getRight(),
                                prevLandscapeItem,
                                targetLandscapeItem,
                                sourceTransportItem,
                                targetTransportItem,
                                newCpiObjectId,
                                newCpiObjectName,
                                ticketInformation,
                                objectTransportContext,
                                landscape,
                                batchMode
                            );
                            break;
                        case CPI_FUNCTION_LIBRARIES:
                            transportFunctionLibraries(
                                prevAgent,
                                targetAgent,
                                prevPackageAndTargetPackage.getLeft(),
                                prevPackageAndTargetPackage.getRight(),
                                prevLandscapeItem,
                                targetLandscapeItem,
                                sourceTransportItem,
                                targetTransportItem,
                                newCpiObjectId,
                                newCpiObjectName,
                                ticketInformation,
                                objectTransportContext,
                                landscape,
                                batchMode
                            );
                            break;
                        case CPI_IMPORTED_ARCHIVES:
                            transportImportedArchives(
                                prevAgent,
                                targetAgent,
                                prevPackageAndTargetPackage.getLeft(),
                                prevPackageAndTargetPackage.getRight(),
                                targetLandscapeItem,
                                targetTransportItem,
                                newCpiObjectId,
                                newCpiObjectName,
                                ticketInformation,
                                objectTransportContext,
                                batchMode
                            );
                            break;
                        case BINARY_PARAMETER:
                            // Partner directory parameters need no package pair. They get
                            // transportProcess for the creator user id and the landscape for
                            // payload rewriting.
                            transportBinaryParameter(
                                transportProcess,
                                prevAgent,
                                targetAgent,
                                targetTransportItem,
                                newCpiObjectId,
                                objectTransportContext,
                                landscape,
                                batchMode
                            );
                            break;
                        case STRING_PARAMETER:
                            transportStringParameter(
                                transportProcess,
                                prevAgent,
                                targetAgent,
                                targetTransportItem,
                                newCpiObjectId,
                                objectTransportContext,
                                landscape,
                                batchMode
                            );
                            break;
                        // The three security content types share one method, which reads the
                        // credential and payload from the source object rather than the prev one.
                        case USER_CREDENTIALS:
                        case OAUTH2_CLIENT_CREDENTIALS:
                        case SECURE_PARAMETER:
                            transportSecurityContentObject(
                                trackedObjectType,
                                targetAgent,
                                targetTransportItem,
                                newCpiObjectId,
                                objectTransportContext,
                                batchMode
                            );
                            break;
                        // Any type not listed here reaches the outer catch and, with a context
                        // present, marks the item SKIPPED.
                        default:
                            throw new ApplicationException("Unexpected object type: " + trackedObjectType);
                    }

                    // Within this class only the iFlow paths set the deployment flag on a context,
                    // so this line appears for iFlows whose deployment was triggered.
                    if (objectTransportContext.isDeploymentTriggered()) {
                        transportProcess.logProgress(String.format(
                            "%d/%d: triggered deployment of %s %s (%s), version %s",
                            indexOfTransportItemInTheList + 1,
                            prevTransportItems.size(),
                            trackedObjectType.getTitle(),
                            newCpiObjectId,
                            newCpiObjectName,
                            sourceTrackedObject.getVersion()
                        ));
                    }
                }
            } catch (Exception ex) {
                // Reached by failures outside the per-type methods' own handlers, such as absent
                // items, naming or validator errors, and unknown types. With a context present,
                // the item is marked SKIPPED and keeps the exception's message.
                log.error("Transport error: ", ex);
                if (objectTransportContext != null) {
                    objectTransportContext.setStatus(TransportProcessStatus.SKIPPED);
                    objectTransportContext.setErrorMessage(ExceptionUtils.getMessage(ex));
                }
            } finally {
                // Each context except one with status HANDLED_BY_ANOTHER_TRANSPORT is stored under
                // the new technical name, SKIPPED ones included, so later items and types see it
                // through the validator.
                if (objectTransportContext != null && !objectTransportContext.getStatus().equals(TransportProcessStatus.HANDLED_BY_ANOTHER_TRANSPORT)) {
                    alreadyProcessedCpiObjectsMap.put(newCpiObjectId, objectTransportContext);
                }

                // Traced for every iteration, successful or not, with a one-based position, the
                // list size and this item's start time.
                transportProgressTracer.traceTransportProgressForItem(transportProcess, objectTransportContext, indexOfTransportItemInTheList + 1, prevTransportItems.size(), iterationStartTime);
            }
        }
        // Total time for this type in milliseconds, measured from the method start.
        transportProcess.logProgress(String.format("Transport process for %d %s objects is completed in %d ms", prevTransportItems.size(), trackedObjectType.getTitle(), System.currentTimeMillis() - methodProcessingStartTime));
        transportProcess.syncResult();
    }

    /**
     * Builds a single line describing the tickets. One ticket gives id, external id and
     * description. Several tickets give a comma-joined id list, for example "Garravan tickets: T1
     * (EXT-9),T2". No tickets give an empty string.
     */
    private String getTicketsInformation(Transport transport) {
        List<Ticket> tickets = transport.getTickets();
        StringBuilder ticketInfo = new StringBuilder();
        // Exactly one ticket gets the detailed form, more than one gets the short list, and an
        // empty list leaves the builder empty.
        if (tickets.size() == 1) {
            Ticket ticket = tickets.get(0);
            String externalTicketId = ticket.getExternalTicketId();
            String descriptionLog = ticket.getDescriptionLog();
            ticketInfo.append("Garravan ticket: " + ticket.getTechnicalTicketId());
            // A null external id is left out, while an empty one is still appended after its
            // label.
            if (externalTicketId != null) {
                ticketInfo.append(", External ID: " + externalTicketId);
            }
            if (!Strings.isNullOrEmpty(descriptionLog)) {
                // abbreviate caps the description at 10,000 characters including the ellipsis: a
                // 12,000-character log becomes its first 9,997 characters followed by "...".
                descriptionLog = StringUtils.abbreviate(descriptionLog, 10_000);
                ticketInfo.append(", Description: " + descriptionLog);
            }
        } else if (tickets.size() > 1) {
            ticketInfo.append("Garravan tickets: ");
            String ticketIds = tickets.stream()
                .map(t -> {
                    StringBuilder id = new StringBuilder(t.getTechnicalTicketId());
                    // Each entry carries its external id in parentheses only when that id is
                    // non-null. Entries are then joined with a bare comma and no space.
                    String externalId = t.getExternalTicketId() != null ? String.format(" (%s)", t.getExternalTicketId()) : "";
                    return id.append(externalId).toString();
                })
                .collect(Collectors.joining(","));
            ticketInfo.append(ticketIds);
        }
        return ticketInfo.toString();
    }

    /**
     * Configuration-only path. For each source iFlow item it resolves the target package and
     * target item and checks with the validator. It then applies the stored or current transport
     * configuration to the target iFlow, lets deployIFlowIfNecessary decide on deployment and
     * updates the target item. There is no catch, so an exception from one item ends the loop and
     * propagates to transport, after finally has recorded and traced that item.
     */
    private void processIFlowConfiguration(
        TransportProcess transportProcess,
        Map<String, ObjectTransportContext> alreadyProcessedCpiObjectsMap,
        Transport transport,
        List<TransportItem> sourceTransportItems,
        List<TransportItem> targetTransportItems,
        boolean batchMode
    ) {
        long methodProcessingStartTime = System.currentTimeMillis();
        transportProcess
            .logProgress(String.format("Processing transport of iflow configurations for %d %s objects", sourceTransportItems.size(), TrackedObjectType.CPI_IFLOW.getTitle()));

        final Agent sourceAgent = transportProcess.getStartTransportProcessRequest().getSourceAgent();
        final Agent targetAgent = transportProcess.getStartTransportProcessRequest().getTargetAgent();
        // Built once and reused for every item's configuration upload and deployment.
        final RequestContext targetRequestContext = requestContextCreationService.createRequestContext(targetAgent);
        final LandscapeItem sourceLandscapeItem = transportProcess.getStartTransportProcessRequest().getSourceLandscapeItem();
        final LandscapeItem targetLandscapeItem = transportProcess.getStartTransportProcessRequest().getTargetLandscapeItem();
        final Landscape landscape = transport.getLandscape();
        // With no prev items on this path, target items are keyed by the id of their source item.
        final Map<String, TransportItem> sourceTransportItemIdToTargetTransportItemMap = Utils.buildIdToObjectMap(targetTransportItems, TransportItem::getSourceTransportItemId);
        // Cache filled by getTargetPackage, with one entry per source package name, null entries
        // included.
        final Map<String, IntegrationPackage> sourcePackageTechnicalNameToTargetPackageMap = new HashMap<>();
        for (int indexOfTransportItemInTheList = 0; indexOfTransportItemInTheList < sourceTransportItems.size(); indexOfTransportItemInTheList++) {
            long iterationStartTime = System.currentTimeMillis();
            TransportItem sourceTransportItem = sourceTransportItems.get(indexOfTransportItemInTheList);
            TrackedObject sourceIFlow = sourceTransportItem.getTrackedObject();
            // Here the source package name comes from the object's additional data, not from its
            // swc name as in transport.
            String sourcePackageTechnicalName = sourceIFlow.getDeserializedAdditionalData().getPackageTechnicalName();
            ObjectTransportContext objectTransportContext = null;
            String newIFlowId = null;
            try {
                // A package absent on the target is cached as null and handed to the validator
                // rather than failing here.
                final IntegrationPackage targetPackage = getTargetPackage(targetAgent, targetLandscapeItem, sourcePackageTechnicalNameToTargetPackageMap, sourcePackageTechnicalName, landscape);
                final TransportItem targetTransportItem = sourceTransportItemIdToTargetTransportItemMap.get(sourceTransportItem.getId());
                // A target item that cannot be found throws on getId while objectTransportContext
                // is still null. The exception ends the loop, and finally stores nothing for the
                // item.
                objectTransportContext = transportProcess.getResultItemByTargetTransportItemId(targetTransportItem.getId());
                newIFlowId = getNewIFlowId(targetLandscapeItem, sourceIFlow, landscape);

                String iflowConfigurationTrackedObjectIdRelatedToIFlowBeforeSynchronization = transportProcess
                    .getTrackedObjectIFlowIdToIFlowConfigurationId()
                    .get(objectTransportContext.getSourceTrackedObject().getId());

                boolean possibleToStartImport = cpiObjectImportExecutionValidator.validateIfItIsPossibleToImportIFlowConfiguration(
                    objectTransportContext,
                    targetAgent,
                    newIFlowId,
                    targetLandscapeItem,
                    targetTransportItem,
                    targetPackage,
                    iflowConfigurationTrackedObjectIdRelatedToIFlowBeforeSynchronization,
                    alreadyProcessedCpiObjectsMap
                );

                // continue still passes through finally, so refused items are still recorded and
                // traced.
                if (!possibleToStartImport) {
                    continue;
                }

                // Stored or current configuration of the source iFlow between the source and
                // target landscape items. transportCpiIFlow loads it the same way.
                final CurrentTransportConfiguration currentTransportConfiguration = transportConfigurationSimpleService
                    .getStoredOrCurrentTransportConfiguration(
                        sourceIFlow,
                        sourceLandscapeItem,
                        targetLandscapeItem,
                        sourceTransportItem,
                        TransportConfigurationDataType.CPI_IFLOW_TRANSPORT_CONFIGURATION_DATA
                    );

                // True only when the target's external configuration differed and was uploaded.
                boolean iFlowConfigurationApplied = applyIFlowConfiguration(
                    currentTransportConfiguration,
                    sourceAgent,
                    targetAgent,
                    landscape,
                    sourceLandscapeItem,
                    targetLandscapeItem,
                    sourceTransportItem,
                    targetTransportItem,
                    newIFlowId,
                    sourceIFlow,
                    targetRequestContext,
                    batchMode
                );

                // The created-iFlow argument is null because no artifact was copied on this path.
                boolean deploymentTriggered = deployIFlowIfNecessary(
                    targetPackage,
                    targetLandscapeItem,
                    targetTransportItem,
                    targetRequestContext,
                    null,
                    iFlowConfigurationApplied
                );

                // Recorded on the context, as transportCpiIFlow does; no other method in this
                // class sets it.
                objectTransportContext.setDeploymentTriggered(deploymentTriggered);

                // With no created iFlow, the target item keeps its status and is saved as is. The
                // context is marked created only when configuration was applied.
                updateTargetTransportItemAndTransportTrackedObjectsResultItem(
                    targetPackage,
                    targetTransportItem,
                    newIFlowId,
                    objectTransportContext,
                    null,
                    iFlowConfigurationApplied
                );

            } finally {
                // Same rule as in processCpiObjects: contexts handled by another transport are not
                // stored.
                if (objectTransportContext != null && !objectTransportContext.getStatus().equals(TransportProcessStatus.HANDLED_BY_ANOTHER_TRANSPORT)) {
                    alreadyProcessedCpiObjectsMap.put(newIFlowId, objectTransportContext);
                }
                transportProgressTracer.traceTransportProgressForItem(transportProcess, objectTransportContext, indexOfTransportItemInTheList + 1, sourceTransportItems.size(), iterationStartTime);
            }
        }

        transportProcess.logProgress(String.format(
            "Transport process of iflow configurations for %d %s objects is completed in %d ms",
            sourceTransportItems.size(),
            TrackedObjectType.CPI_IFLOW.getTitle(),
            System.currentTimeMillis() - methodProcessingStartTime
        ));
        transportProcess.syncResult();
    }

    /**
     * Maps only the technical name, through the iFlow rules for the target landscape item; this
     * path needs no displayed name.
     */
    private String getNewIFlowId(LandscapeItem targetLandscapeItem, TrackedObject sourceIFlow, Landscape landscape) {
        return CpiTransportConfigurationUtils.createNewTechnicalName(sourceIFlow.getName(), targetLandscapeItem, TrackedObjectType.CPI_IFLOW, landscape);
    }

    /**
     * Looks up the target package for a source package name at most once per
     * processIFlowConfiguration call and caches it in the caller's map. Because the guard is
     * containsKey and not a null check, a package absent on the target is cached as null and never
     * looked up again. The name looked up is the one the landscape rules derive for packages on
     * the target landscape item.
     */
    private IntegrationPackage getTargetPackage(
        Agent targetAgent,
        LandscapeItem targetLandscapeItem,
        Map<String, IntegrationPackage> sourcePackageTechnicalNameToTargetPackageMap,
        String sourcePackageTechnicalName,
        Landscape landscape
    ) {
        if (!sourcePackageTechnicalNameToTargetPackageMap.containsKey(sourcePackageTechnicalName)) {
            IntegrationPackage targetPackage = getIntegrationPackageIfExists(targetAgent, CpiTransportConfigurationUtils.createNewTechnicalName(
                sourcePackageTechnicalName,
                targetLandscapeItem,
                TrackedObjectType.PACKAGE,
                landscape
            ));
            sourcePackageTechnicalNameToTargetPackageMap.put(sourcePackageTechnicalName, targetPackage);
        }

        return sourcePackageTechnicalNameToTargetPackageMap.get(sourcePackageTechnicalName);
    }

    /**
     * Copies a package from prev to target. It reads the live prev package and its tags, then
     * updates the target package with the new name if one exists, after saving a rollback record,
     * or creates it. It rereads the target package, replaces its documents with those of the prev
     * package, adds custom tags and leaves the target item as SYNCHRONIZATION_REQUIRED. A lock
     * error goes to handlePackageException with the new name; any other exception goes to
     * DefaultExceptionHandler with the context.
     */
    private void transportPackage(
        Agent prevAgent,
        Agent targetAgent,
        TransportProcess transportProcess,
        TransportItem targetTransportItem,
        String newPackageTechnicalName,
        String newPackageDisplayedName,
        ObjectTransportContext objectTransportContext,
        boolean batchMode
    ) {
        try {
            boolean updatePackageOperation = false;
            TrackedObject prevPackage = objectTransportContext.getPrevTrackedObject();

            String packageTechnicalName = prevPackage.getName();
            // Reads the live prev package by the prev tracked object's name; its short
            // description, vendor and version are copied into the request.
            IntegrationPackage prevIntegrationPackage = getIntegrationPackageIfExists(prevAgent, packageTechnicalName);

            // The prev package must exist on the prev agent itself, not only as a tracked object.
            // Otherwise Assert.notNull throws and the default handler records it.
            Assert.notNull(prevIntegrationPackage, "Unexpected state: prev package not found!");

            IntegrationPackage targetIntegrationPackage = getIntegrationPackageIfExists(targetAgent, newPackageTechnicalName);

            CreateOrUpdatePackageRequest createOrUpdatePackageRequest = new CreateOrUpdatePackageRequest();

            // Technical and displayed names are the new ones, while the descriptive fields come
            // from the prev package.
            createOrUpdatePackageRequest.setTechnicalName(newPackageTechnicalName);
            createOrUpdatePackageRequest.setDisplayName(newPackageDisplayedName);
            createOrUpdatePackageRequest.setShortDescription(prevIntegrationPackage.getShortDescription());
            createOrUpdatePackageRequest.setVendor(prevIntegrationPackage.getVendor());
            createOrUpdatePackageRequest.setVersion(prevIntegrationPackage.getVersion());

            // Tags are taken from the prev package's tracked object rather than from the live prev
            // package.
            enrichCreateOrUpdatePackageRequestWithTagsFromPrevPackagePayload(
                createOrUpdatePackageRequest,
                prevPackage,
                batchMode
            );

            // An existing target package is updated by its external id; otherwise a new one is
            // created. updatePackageOperation remembers which branch ran, for the document
            // handling below.
            if (targetIntegrationPackage != null) {
                // Runs before the update, so the object about to be overwritten is recorded for a
                // later rollback.
                saveTargetObjectIdThatWillBeUsedDuringRollingBack(targetTransportItem, targetAgent, newPackageTechnicalName, TrackedObjectType.PACKAGE, batchMode);

                integrationPackageClient.updateIntegrationPackage(requestContextCreationService.createRequestContext(targetAgent), targetIntegrationPackage.getExternalId(), createOrUpdatePackageRequest);
                updatePackageOperation = true;
            } else {
                integrationPackageClient.createIntegrationPackage(requestContextCreationService.createRequestContext(targetAgent), createOrUpdatePackageRequest);
            }

            // Reread after either call to get the target's external data, modification date and
            // technical name. Null at this point means the package did not appear on the target.
            targetIntegrationPackage = getIntegrationPackageIfExists(targetAgent, newPackageTechnicalName);
            if (targetIntegrationPackage == null) {
                throw new ApplicationException(String.format("Cannot create package %s", newPackageTechnicalName));
            }

            // Only after an update are the documents already in the target package deleted. Their
            // tracked object ids are stored in the item's additional data and serialized, so the
            // updateTransportItem call below writes them.
            if (updatePackageOperation) {
                List<TrackedObject> documentsOfTargetPackage = retrieveDocumentsFromPackageTechnicalName(targetIntegrationPackage.getTechnicalName(), targetAgent, batchMode);
                if (CollectionUtils.isNotEmpty(documentsOfTargetPackage)) {
                    executeDocumentDeletionToTargetPackage(documentsOfTargetPackage, targetAgent, transportProcess);
                    targetTransportItem.getDeserializedAdditionalData().setCpiDocumentTrackedObjectIdsBeforeImport(
                        documentsOfTargetPackage.stream()
                            .map(TrackedObject::getId)
                            .collect(Collectors.toList())
                    );
                    targetTransportItem.serializeAdditionalData();
                }
            }

            // Documents come from the prev package's tracked object. They are uploaded using a
            // search for their latest non-deleted versions in the target agent's organization.
            List<TrackedObject> documentsOfSourcePackage = getDocumentsOfPackage(prevPackage, batchMode);
            if (CollectionUtils.isNotEmpty(documentsOfSourcePackage)) {
                uploadDocumentsToTargetPackage(targetIntegrationPackage, buildDocumentsSearchCriteriaForImport(documentsOfSourcePackage, targetAgent), transportProcess, targetAgent, batchMode);
            }

            // Equivalent to a null check: an empty tag list is still passed on, and only null
            // skips the step.
            if (Optional.ofNullable(prevPackage.getDeserializedAdditionalData().getCustomTags()).isPresent()) {
                addCustomTagsToTargetPackage(prevPackage.getDeserializedAdditionalData().getCustomTags(),
                    targetIntegrationPackage, transportProcess, targetAgent);
            }

            // The target item ends as SYNCHRONIZATION_REQUIRED with the package's modification
            // date and technical name, and is saved before the context is updated.
            targetTransportItem.setStatus(TransportItemStatus.SYNCHRONIZATION_REQUIRED);
            targetTransportItem.setObjectModificationDate(targetIntegrationPackage.getModificationDate());
            targetTransportItem.setObjectName(targetIntegrationPackage.getTechnicalName());
            transportDao.updateTransportItem(targetTransportItem);

            objectTransportContext.setTransportItemId(targetTransportItem.getId());
            // For a package both name fields hold its own technical name, whereas the artifact
            // types pass the target package's name as the second field.
            objectTransportContext.setTransportedObject(new TransportedCpiObject(
                newPackageTechnicalName,
                newPackageTechnicalName,
                TrackedObjectType.PACKAGE
            ));
            objectTransportContext.setStatus(TransportProcessStatus.OBJECT_CREATED_ON_THE_TARGET_SYSTEM);
        } catch (CpiEntityIsLockedException cpiEntityIsLockedException) {
            // A lock error is reported against the new package name; every other exception goes to
            // the default handler with the context.
            CpiEntityIsLockedExceptionHandler cpiEntityIsLockedExceptionHandler = new CpiEntityIsLockedExceptionHandler();
            cpiEntityIsLockedExceptionHandler.handlePackageException(cpiEntityIsLockedException, objectTransportContext, newPackageTechnicalName);
        } catch (Exception ex) {
            DefaultExceptionHandler defaultExceptionHandler = new DefaultExceptionHandler();
            defaultExceptionHandler.handleException(ex, objectTransportContext);
        }
    }

    /**
     * Criteria for the latest non-deleted versions of the given documents, searched in the target
     * agent's organization.
     */
    private TrackedObjectSearchCriteria buildDocumentsSearchCriteriaForImport(List<TrackedObject> persistedDocuments, Agent targetAgent) {
        return TrackedObjectSearchCriteria.builder(targetAgent.getOrganizationId())
            .isDeleted(false)
            .isLastObjects(true)
            .trackedObjectIds(persistedDocuments.stream().map(TrackedObject::getId).collect(Collectors.toList()))
            .build();
    }

    /**
     * Copies an iFlow unless the context already reports
     * OBJECT_ALREADY_EXISTS_ON_THE_TARGET_SYSTEM, in which case only configuration is applied. It
     * then lets deployIFlowIfNecessary decide on deployment and updates the target item and
     * context. Both packages must be non-null. Lock errors are reported with the target package
     * name and new iFlow id, and all other errors go to the default handler.
     */
    private void transportCpiIFlow(
        Agent sourceAgent,
        Agent prevAgent,
        Agent targetAgent,
        IntegrationPackage prevPackage,
        IntegrationPackage targetPackage,
        Landscape landscape,
        LandscapeItem sourceLandscapeItem,
        LandscapeItem targetLandscapeItem,
        LandscapeItem prevLandscapeItem,
        TransportItem sourceTransportItem,
        TransportItem targetTransportItem,
        String newIFlowId,
        String newIFlowName,
        ObjectTransportContext objectTransportContext,
        boolean batchMode,
        String ticketInfo
    ) {
        try {
            // Both packages are required. A null one throws, and the default handler records the
            // assertion message.
            Assert.notNull(prevPackage, "Unexpected state: prev package not found!");
            Assert.notNull(targetPackage, "Unexpected state: target package not found!");

            final TrackedObject sourceIFlow = objectTransportContext.getSourceTrackedObject();
            final TrackedObject prevIFlow = objectTransportContext.getPrevTrackedObject();
            final RequestContext targetRequestContext = requestContextCreationService.createRequestContext(targetAgent);

            CpiIntegrationObjectData createdIFlow = null;
            // Loaded whether or not the iFlow is copied, because configuration is applied in both
            // cases.
            CurrentTransportConfiguration currentTransportConfiguration = transportConfigurationSimpleService
                .getStoredOrCurrentTransportConfiguration(sourceIFlow, sourceLandscapeItem, targetLandscapeItem, sourceTransportItem, TransportConfigurationDataType.CPI_IFLOW_TRANSPORT_CONFIGURATION_DATA);
            // When the context already reports the object on the target, the artifact is not
            // copied and createdIFlow stays null. The later steps treat that as a
            // configuration-only case.
            if (!TransportProcessStatus.OBJECT_ALREADY_EXISTS_ON_THE_TARGET_SYSTEM.equals(objectTransportContext.getStatus())) {
                createdIFlow = createIFlow(
                    prevAgent,
                    targetAgent,
                    prevPackage,
                    targetPackage,
                    prevIFlow,
                    newIFlowId,
                    newIFlowName,
                    targetLandscapeItem,
                    prevLandscapeItem,
                    targetTransportItem,
                    landscape,
                    sourceTransportItem.getTrackedObject(),
                    batchMode,
                    ticketInfo
                );
            }
            // Runs after the copy, against newIFlowId on the target, and returns true only when an
            // upload took place.
            boolean iFlowConfigurationApplied = applyIFlowConfiguration(
                currentTransportConfiguration,
                sourceAgent,
                targetAgent,
                landscape,
                sourceLandscapeItem,
                targetLandscapeItem,
                sourceTransportItem,
                targetTransportItem,
                newIFlowId,
                sourceIFlow,
                targetRequestContext,
                batchMode
            );

            // Receives both the created iFlow, null when it was not copied, and whether
            // configuration was applied; its result is stored on the context.
            boolean deploymentTriggered = deployIFlowIfNecessary(
                targetPackage,
                targetLandscapeItem,
                targetTransportItem,
                targetRequestContext,
                createdIFlow,
                iFlowConfigurationApplied
            );

            objectTransportContext.setDeploymentTriggered(deploymentTriggered);

            updateTargetTransportItemAndTransportTrackedObjectsResultItem(
                targetPackage,
                targetTransportItem,
                newIFlowId,
                objectTransportContext,
                createdIFlow,
                iFlowConfigurationApplied
            );
        } catch (CpiEntityIsLockedException cpiEntityScopedLockException) {
            // Lock errors are reported with the target package name and the new iFlow id.
            CpiEntityIsLockedExceptionHandler cpiEntityIsLockedExceptionHandler = new CpiEntityIsLockedExceptionHandler();
            cpiEntityIsLockedExceptionHandler.handleException(cpiEntityScopedLockException, objectTransportContext, targetPackage.getTechnicalName(), newIFlowId);
        } catch (Exception ex) {
            DefaultExceptionHandler defaultExceptionHandler = new DefaultExceptionHandler();
            defaultExceptionHandler.handleException(ex, objectTransportContext);
        }
    }

    /**
     * Reads the prev value mapping's archive from the blob store, then fetches the live prev and
     * target artifacts and rewrites names inside the model when the id changes. It updates the
     * target artifact, or creates and then updates it, with the ticket text as the comment.
     * Creation sends metadata only; the model goes in the following update. After a reread it
     * deploys when the target landscape item asks for deployment after transport, then updates the
     * target item and context.
     */
    private void transportValueMapping(
        Agent prevAgent,
        Agent targetAgent,
        IntegrationPackage prevPackage,
        IntegrationPackage targetPackage,
        LandscapeItem targetLandscapeItem,
        TransportItem targetTransportItem,
        String newValueMappingId,
        String newValueMappingName,
        String ticketInfo,
        ObjectTransportContext objectTransportContext,
        boolean batchMode
    ) {
        try {
            Assert.notNull(prevPackage, "Unexpected state: prev package not found!");
            Assert.notNull(targetPackage, "Unexpected state: target package not found!");

            TrackedObject prevValueMapping = objectTransportContext.getPrevTrackedObject();
            RequestContext targetRequestContext = requestContextCreationService.createRequestContext(targetAgent);

            // The model comes from the stored archive of the prev tracked object. It is looked up
            // by cpiArtifactArchiveId in the prev object's organization and decompressed.
            BlobStoreEntry valueMappingBlobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(
                prevValueMapping.getDeserializedAdditionalData().getCpiArtifactArchiveId(),
                prevValueMapping.getOrganizationId(),
                false
            );
            byte[] model = valueMappingBlobStoreEntry.getDecompressedPayload();

            String prevValueMappingId = prevValueMapping.getName();
            // Live prev data supplies the description, and the target lookup decides between
            // update and create.
            CpiIntegrationObjectData prevValueMappingData = getArtifactData(prevAgent, prevPackage, prevValueMappingId, TrackedObjectType.VALUE_MAPPING);
            Assert.notNull(prevValueMappingData, "Couldn't find prev value mapping" + prevValueMappingId);
            CpiIntegrationObjectData newValueMappingData = getArtifactData(targetAgent, targetPackage, newValueMappingId, TrackedObjectType.VALUE_MAPPING);

            // Names inside the model are rewritten only when the id changes. For example, prev
            // "VM_A" mapped to "VM_A_T" is rewritten, while an unchanged id leaves the archive as
            // stored.
            ValueMappingModel valueMappingModel = ValueMappingModel.create(prevValueMappingId, model);
            if (!prevValueMappingId.equals(newValueMappingId)) {
                valueMappingModel.replacePartsOfValueMappingIfNeeds(prevValueMappingId, newValueMappingId, newValueMappingName);
            }

            // For an existing target artifact, the rollback record is saved first, then one update
            // sends the metadata and the rewritten model.
            if (newValueMappingData != null) {
                saveTargetObjectIdThatWillBeUsedDuringRollingBack(targetTransportItem, targetAgent, newValueMappingId, TrackedObjectType.VALUE_MAPPING, batchMode);

                updateValueMapping(
                    targetRequestContext,
                    newValueMappingData.getExternalId(),
                    newValueMappingName,
                    prevValueMappingData.getDescription(),
                    targetPackage,
                    ticketInfo,
                    prevValueMapping.getDeserializedAdditionalData().getAdditionalAttributes(),
                    valueMappingModel.getBundledModel()
                );
            } else {
                // A new artifact is created with metadata and additional attributes only; the
                // model is sent by the update that follows.
                CreateValueMappingRequest createValueMappingRequest = CreateValueMappingRequest.builder()
                    .id(newValueMappingId)
                    .name(newValueMappingName)
                    .description(prevValueMappingData.getDescription())
                    .packageExternalId(targetPackage.getExternalId())
                    .packageTechnicalName(targetPackage.getTechnicalName())
                    .additionalAttrs(prevValueMapping.getDeserializedAdditionalData().getAdditionalAttributes())
                    .build();
                cpiValueMappingClient.createValueMapping(targetRequestContext, createValueMappingRequest);

                // Reread after creation to obtain the external id that the update request needs.
                CpiIntegrationObjectData newValueMappingDataAfterCreation = getArtifactData(targetAgent, targetPackage, newValueMappingId, TrackedObjectType.VALUE_MAPPING);

                updateValueMapping(
                    targetRequestContext,
                    newValueMappingDataAfterCreation.getExternalId(),
                    newValueMappingName,
                    prevValueMappingData.getDescription(),
                    targetPackage,
                    ticketInfo,
                    prevValueMapping.getDeserializedAdditionalData().getAdditionalAttributes(),
                    valueMappingModel.getBundledModel()
                );
            }

            // The final reread confirms the artifact exists and supplies the external id for
            // deployment and the date and name for the target item.
            newValueMappingData = getArtifactData(targetAgent, targetPackage, newValueMappingId, TrackedObjectType.VALUE_MAPPING);
            if (newValueMappingData == null) {
                throw new ApplicationException(String.format("Couldn't find value mapping %s", newValueMappingId));
            }
            // Deployment happens only when the target landscape item's additional data asks for it
            // after transport.
            if (targetLandscapeItem.getDeserializedAdditionalData().isDeployAfterTransport()) {
                cpiValueMappingClient.deployValueMapping(targetRequestContext, targetPackage.getExternalId(), newValueMappingData.getExternalId());
            }

            targetTransportItem.setStatus(TransportItemStatus.SYNCHRONIZATION_REQUIRED);
            targetTransportItem.setObjectModificationDate(newValueMappingData.getModificationDate());
            targetTransportItem.setObjectName(newValueMappingData.getTechnicalName());
            transportDao.updateTransportItem(targetTransportItem);

            objectTransportContext.setTransportItemId(targetTransportItem.getId());
            objectTransportContext.setTransportedObject(new TransportedCpiObject(
                newValueMappingId,
                targetPackage.getTechnicalName(),
                TrackedObjectType.VALUE_MAPPING
            ));
            objectTransportContext.setStatus(TransportProcessStatus.OBJECT_CREATED_ON_THE_TARGET_SYSTEM);
        } catch (CpiEntityIsLockedException cpiEntityIsLockedException) {
            CpiEntityIsLockedExceptionHandler cpiEntityIsLockedExceptionHandler = new CpiEntityIsLockedExceptionHandler();
            cpiEntityIsLockedExceptionHandler.handleException(cpiEntityIsLockedException, objectTransportContext, targetPackage.getTechnicalName(), newValueMappingId);
        } catch (Exception ex) {
            DefaultExceptionHandler defaultExceptionHandler = new DefaultExceptionHandler();
            defaultExceptionHandler.handleException(ex, objectTransportContext);
        }
    }

    /**
     * Sends one update request that carries the ticket text as the comment, the additional
     * attributes and the bundled model. Among the artifact updates in this class, only this one
     * and updateIFlow include additional attributes.
     */
    private void updateValueMapping(
        RequestContext targetRequestContext,
        String externalId,
        String name,
        String description,
        IntegrationPackage targetPackage,
        String comment,
        AdditionalAttributes additionalAttributes,
        byte[] bundledModel
    ) {
        UpdateValueMappingRequest updateRequest = UpdateValueMappingRequest.builder()
            .id(externalId)
            .name(name)
            .description(description)
            .packageExternalId(targetPackage.getExternalId())
            .packageTechnicalName(targetPackage.getTechnicalName())
            .comment(comment)
            .bundledModel(bundledModel)
            .additionalAttrs(additionalAttributes)
            .build();
        cpiValueMappingClient.updateArtifact(targetRequestContext, updateRequest);
    }

    /**
     * Same flow as transportValueMapping: archive from the prev tracked object, rename when the id
     * changes, update or create-then-update, reread, optional deploy, then the target item and
     * context. Script collection requests carry no additional attributes, and deployment passes
     * the technical name as well as the external id.
     */
    private void transportScriptCollection(
        Agent prevAgent,
        Agent targetAgent,
        IntegrationPackage prevPackage,
        IntegrationPackage targetPackage,
        LandscapeItem targetLandscapeItem,
        TransportItem targetTransportItem,
        String newScriptCollectionId,
        String newScriptCollectionName,
        String ticketInfo,
        ObjectTransportContext objectTransportContext,
        boolean batchMode
    ) {
        try {
            Assert.notNull(prevPackage, "Unexpected state: prev package not found!");
            Assert.notNull(targetPackage, "Unexpected state: target package not found!");

            TrackedObject prevScriptCollection = objectTransportContext.getPrevTrackedObject();
            RequestContext targetRequestContext = requestContextCreationService.createRequestContext(targetAgent);

            BlobStoreEntry scriptCollectionBlobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(
                prevScriptCollection.getDeserializedAdditionalData().getCpiArtifactArchiveId(),
                prevScriptCollection.getOrganizationId(),
                false
            );
            byte[] model = scriptCollectionBlobStoreEntry.getDecompressedPayload();

            String prevScriptCollectionId = prevScriptCollection.getName();
            CpiIntegrationObjectData prevScriptCollectionData = getArtifactData(prevAgent, prevPackage, prevScriptCollectionId, TrackedObjectType.SCRIPT_COLLECTION);
            Assert.notNull(prevScriptCollectionData, "Couldn't find prev script collection" + prevScriptCollectionId);
            CpiIntegrationObjectData newScriptCollectionData = getArtifactData(targetAgent, targetPackage, newScriptCollectionId, TrackedObjectType.SCRIPT_COLLECTION);

            // The model is created under the prev id, and the rename swaps in the new id and name
            // only when the ids differ.
            ScriptCollectionModel scriptCollectionModel = ScriptCollectionModel.create(prevScriptCollectionId, model);
            if (!prevScriptCollectionId.equals(newScriptCollectionId)) {
                scriptCollectionModel.replacePartsOfScriptCollectionIfNeeds(prevScriptCollectionId, newScriptCollectionId, newScriptCollectionName);
            }

            if (newScriptCollectionData != null) {
                saveTargetObjectIdThatWillBeUsedDuringRollingBack(targetTransportItem, targetAgent, newScriptCollectionId, TrackedObjectType.SCRIPT_COLLECTION, batchMode);

                updateScriptCollection(
                    targetRequestContext,
                    newScriptCollectionData.getExternalId(),
                    newScriptCollectionName,
                    prevScriptCollectionData.getDescription(),
                    targetPackage,
                    ticketInfo,
                    scriptCollectionModel.getBundledModel()
                );
            } else {
                // Created with metadata only. The model follows in the update below, which needs
                // the external id from a reread.
                CreateScriptCollectionRequest createScriptCollectionRequest = CreateScriptCollectionRequest.builder()
                    .id(newScriptCollectionId)
                    .name(newScriptCollectionName)
                    .description(prevScriptCollectionData.getDescription())
                    .packageExternalId(targetPackage.getExternalId())
                    .packageTechnicalName(targetPackage.getTechnicalName())
                    .build();
                cpiScriptCollectionClient.createScriptCollection(targetRequestContext, createScriptCollectionRequest);

                CpiIntegrationObjectData newScriptCollectionDataAfterCreation = getArtifactData(targetAgent, targetPackage, newScriptCollectionId, TrackedObjectType.SCRIPT_COLLECTION);

                updateScriptCollection(
                    targetRequestContext,
                    newScriptCollectionDataAfterCreation.getExternalId(),
                    newScriptCollectionName,
                    prevScriptCollectionData.getDescription(),
                    targetPackage,
                    ticketInfo,
                    scriptCollectionModel.getBundledModel()
                );
            }

            newScriptCollectionData = getArtifactData(targetAgent, targetPackage, newScriptCollectionId, TrackedObjectType.SCRIPT_COLLECTION);
            if (newScriptCollectionData == null) {
                throw new ApplicationException(String.format("Couldn't find script collection %s", newScriptCollectionId));
            }
            if (targetLandscapeItem.getDeserializedAdditionalData().isDeployAfterTransport()) {
                // Deploys by package external id, artifact external id and technical name, and
                // only when the target landscape item asks for it.
                cpiScriptCollectionClient.deployScriptCollection(
                    targetRequestContext,
                    targetPackage.getExternalId(),
                    newScriptCollectionData.getExternalId(),
                    newScriptCollectionData.getTechnicalName()
                );
            }

            targetTransportItem.setStatus(TransportItemStatus.SYNCHRONIZATION_REQUIRED);
            targetTransportItem.setObjectModificationDate(newScriptCollectionData.getModificationDate());
            targetTransportItem.setObjectName(newScriptCollectionData.getTechnicalName());
            transportDao.updateTransportItem(targetTransportItem);

            objectTransportContext.setTransportItemId(targetTransportItem.getId());
            objectTransportContext.setTransportedObject(new TransportedCpiObject(
                newScriptCollectionId,
                targetPackage.getTechnicalName(),
                TrackedObjectType.SCRIPT_COLLECTION
            ));
            objectTransportContext.setStatus(TransportProcessStatus.OBJECT_CREATED_ON_THE_TARGET_SYSTEM);
        } catch (CpiEntityIsLockedException cpiEntityIsLockedException) {
            CpiEntityIsLockedExceptionHandler cpiEntityIsLockedExceptionHandler = new CpiEntityIsLockedExceptionHandler();
            cpiEntityIsLockedExceptionHandler.handleException(cpiEntityIsLockedException, objectTransportContext, targetPackage.getTechnicalName(), newScriptCollectionId);
        } catch (Exception ex) {
            DefaultExceptionHandler defaultExceptionHandler = new DefaultExceptionHandler();
            defaultExceptionHandler.handleException(ex, objectTransportContext);
        }
    }

    /**
     * Update request for a script collection without additional attributes, sent through
     * cpiScriptCollectionClient.
     */
    private void updateScriptCollection(
        RequestContext targetRequestContext,
        String externalId,
        String name,
        String description,
        IntegrationPackage targetPackage,
        String comment,
        byte[] bundledModel
    ) {
        UpdateScriptCollectionRequest updateRequest = UpdateScriptCollectionRequest.builder()
            .id(externalId)
            .name(name)
            .description(description)
            .packageExternalId(targetPackage.getExternalId())
            .packageTechnicalName(targetPackage.getTechnicalName())
            .comment(comment)
            .bundledModel(bundledModel)
            .build();
        cpiScriptCollectionClient.updateArtifact(targetRequestContext, updateRequest);
    }

    /**
     * Copies a partner directory binary parameter. The param id and pid are split out of the prev
     * and new names, and the prev parameter must exist live on the prev agent. The stored payload
     * is prepared by content type and landscape rules, and the facade updates or creates the
     * target parameter. The target item's name is rebuilt from the identifiers the facade returns.
     * All exceptions go to the default handler.
     */
    private void transportBinaryParameter(
        TransportProcess transportProcess,
        Agent prevAgent,
        Agent targetAgent,
        TransportItem targetTransportItem,
        String newBinaryParamName,
        ObjectTransportContext objectTransportContext,
        Landscape landscape,
        boolean batchMode
    ) {
        try {
            TrackedObject prevBinaryParam = objectTransportContext.getPrevTrackedObject();

            // The param id and pid are split out of the prev object's name here, and out of the
            // new name below.
            final String paramId = PartnerDirectoryUtils.retrieveParamIdFromName(prevBinaryParam.getName());
            final String pid = PartnerDirectoryUtils.retrievePidFromName(prevBinaryParam.getName());

            Optional<PartnerDirectoryParameter> prevBinaryParameter = partnerDirectoryParametersServiceFacade.retrieveBinaryParameter(paramId, pid, prevAgent);

            // Only presence is checked; the value sent comes from the stored blob, not from this
            // live parameter.
            Assert.isTrue(prevBinaryParameter.isPresent(), "Couldn't find prev binary parameter" + prevBinaryParam.getName());

            final String targetParamId = PartnerDirectoryUtils.retrieveParamIdFromName(newBinaryParamName);
            final String targetPid = PartnerDirectoryUtils.retrievePidFromName(newBinaryParamName);

            // Presence on the target decides between update and create.
            Optional<PartnerDirectoryParameter> targetBinaryParameter = partnerDirectoryParametersServiceFacade.retrieveBinaryParameter(targetParamId, targetPid, targetAgent);

            // The stored payload is looked up by the prev object's payloadId rather than by an
            // archive id.
            BlobStoreEntry binaryParamBlobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(
                prevBinaryParam.getPayloadId(),
                prevBinaryParam.getOrganizationId(),
                false
            );
            // Raw or decompressed bytes, depending on content type, with interface determination
            // URLs possibly rewritten by the landscape rule.
            byte[] payload = retrieveBinaryParameterPayloadUsingParamIdAndContentTypeCriteria(paramId, prevBinaryParam, binaryParamBlobStoreEntry, landscape);

            // Request built by the facade from the target ids, the prepared payload, the prev
            // tracked object and the target agent id.
            PartnerDirectoryParameterRequest targetPartnerDirectoryParameterRequest = partnerDirectoryParametersServiceFacade.createPartnerDirectoryParameterRequest(
                targetParamId,
                targetPid,
                payload,
                prevBinaryParam,
                targetAgent.getId()
            );

            PartnerDirectoryParameter newBinaryParameter;
            // For an existing target parameter, the rollback record is saved first and then the
            // parameter is updated. Both branches pass the creator user id from the start request
            // and batchMode.
            if (targetBinaryParameter.isPresent()) {
                saveTargetObjectIdThatWillBeUsedDuringRollingBack(targetTransportItem, targetAgent, newBinaryParamName, TrackedObjectType.BINARY_PARAMETER, batchMode);
                newBinaryParameter = partnerDirectoryParametersServiceFacade.updatePartnerDirectoryParameter(
                    targetPartnerDirectoryParameterRequest,
                    targetAgent,
                    transportProcess.getStartTransportProcessRequest().getCreatorUserTechnicalId(),
                    batchMode
                );
            } else {
                newBinaryParameter = partnerDirectoryParametersServiceFacade.createPartnerDirectoryParameter(
                    targetPartnerDirectoryParameterRequest,
                    targetAgent,
                    transportProcess.getStartTransportProcessRequest().getCreatorUserTechnicalId(),
                    batchMode
                );
            }
            // A null result becomes an ApplicationException, which the default handler records.
            if (newBinaryParameter == null) {
                throw new ApplicationException(String.format("Couldn't find binary param %s", newBinaryParamName));
            }

            // The item name is rebuilt from the pid and id returned by the target, so it reflects
            // what was stored rather than the requested name.
            final String transportItemName = PartnerDirectoryUtils.createTrackedObjectNameFromPdIdentifiers(newBinaryParameter.getPid(), newBinaryParameter.getId());
            targetTransportItem.setStatus(TransportItemStatus.SYNCHRONIZATION_REQUIRED);
            targetTransportItem.setObjectModificationDate(newBinaryParameter.getModificationDate());
            targetTransportItem.setObjectName(transportItemName);
            transportDao.updateTransportItem(targetTransportItem);

            objectTransportContext.setTransportItemId(targetTransportItem.getId());
            // Parameters are recorded without a package name.
            objectTransportContext.setTransportedObject(new TransportedCpiObject(
                transportItemName,
                TrackedObjectType.BINARY_PARAMETER
            ));
            objectTransportContext.setStatus(TransportProcessStatus.OBJECT_CREATED_ON_THE_TARGET_SYSTEM);
        } catch (Exception ex) {
            DefaultExceptionHandler defaultExceptionHandler = new DefaultExceptionHandler();
            defaultExceptionHandler.handleException(ex, objectTransportContext);
        }
    }

    /**
     * Counterpart of transportBinaryParameter for string parameters. The payload is prepared by
     * retrieveStringParameterPayloadUsingParamIdCriteria, which may replace an inbound conversion
     * endpoint URL and never looks at content type.
     */
    private void transportStringParameter(
        TransportProcess transportProcess,
        Agent prevAgent,
        Agent targetAgent,
        TransportItem targetTransportItem,
        String newStringParamName,
        ObjectTransportContext objectTransportContext,
        Landscape landscape,
        boolean batchMode
    ) {
        try {
            TrackedObject prevStringParam = objectTransportContext.getPrevTrackedObject();

            final String paramId = PartnerDirectoryUtils.retrieveParamIdFromName(prevStringParam.getName());
            final String pid = PartnerDirectoryUtils.retrievePidFromName(prevStringParam.getName());

            Optional<PartnerDirectoryParameter> prevStringParameter = partnerDirectoryParametersServiceFacade.retrieveStringParameter(paramId, pid, prevAgent);

            // Only presence is checked; the value sent comes from the stored blob.
            Assert.isTrue(prevStringParameter.isPresent(), "Couldn't find prev string parameter" + prevStringParam.getName());

            final String targetParamId = PartnerDirectoryUtils.retrieveParamIdFromName(newStringParamName);
            final String targetPid = PartnerDirectoryUtils.retrievePidFromName(newStringParamName);

            Optional<PartnerDirectoryParameter> targetStringParameter = partnerDirectoryParametersServiceFacade.retrieveStringParameter(targetParamId, targetPid, targetAgent);

            BlobStoreEntry stringParamBlobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(
                prevStringParam.getPayloadId(),
                prevStringParam.getOrganizationId(),
                false
            );
            // The payload is prepared from the stored blob by param id and the landscape rules.
            byte[] payload = retrieveStringParameterPayloadUsingParamIdCriteria(paramId, stringParamBlobStoreEntry, landscape);

            PartnerDirectoryParameterRequest targetPartnerDirectoryParameterRequest = partnerDirectoryParametersServiceFacade.createPartnerDirectoryParameterRequest(
                targetParamId,
                targetPid,
                payload,
                prevStringParam,
                targetAgent.getId()
            );

            PartnerDirectoryParameter newStringParameter;
            if (targetStringParameter.isPresent()) {
                // For an existing target parameter, the rollback record is saved first and then
                // the parameter is updated; otherwise it is created.
                saveTargetObjectIdThatWillBeUsedDuringRollingBack(targetTransportItem, targetAgent, newStringParamName, TrackedObjectType.STRING_PARAMETER, batchMode);
                newStringParameter = partnerDirectoryParametersServiceFacade.updatePartnerDirectoryParameter(
                    targetPartnerDirectoryParameterRequest,
                    targetAgent,
                    transportProcess.getStartTransportProcessRequest().getCreatorUserTechnicalId(),
                    batchMode
                );
            } else {
                newStringParameter = partnerDirectoryParametersServiceFacade.createPartnerDirectoryParameter(
                    targetPartnerDirectoryParameterRequest,
                    targetAgent,
                    transportProcess.getStartTransportProcessRequest().getCreatorUserTechnicalId(),
                    batchMode
                );
            }

            if (newStringParameter == null) {
                throw new ApplicationException(String.format("Couldn't find string param %s", newStringParamName));
            }

            // As for binary parameters, the name comes from the identifiers the target returned.
            final String transportItemName = PartnerDirectoryUtils.createTrackedObjectNameFromPdIdentifiers(newStringParameter.getPid(), newStringParameter.getId());
            targetTransportItem.setStatus(TransportItemStatus.SYNCHRONIZATION_REQUIRED);
            targetTransportItem.setObjectModificationDate(newStringParameter.getModificationDate());
            targetTransportItem.setObjectName(transportItemName);
            transportDao.updateTransportItem(targetTransportItem);

            objectTransportContext.setTransportItemId(targetTransportItem.getId());
            objectTransportContext.setTransportedObject(new TransportedCpiObject(
                transportItemName,
                TrackedObjectType.STRING_PARAMETER
            ));
            objectTransportContext.setStatus(TransportProcessStatus.OBJECT_CREATED_ON_THE_TARGET_SYSTEM);
        } catch (Exception ex) {
            DefaultExceptionHandler defaultExceptionHandler = new DefaultExceptionHandler();
            defaultExceptionHandler.handleException(ex, objectTransportContext);
        }
    }

    /**
     * Copies user credentials, OAuth2 client credentials or secure parameters. It uses the
     * credential stored for the source object, not the prev one, plus the source payload parsed as
     * JSON. Update versus create depends on the last tracked version of the new name on the target
     * agent, not on a live lookup. The target item keeps the source credential id in its
     * additional data.
     */
    private void transportSecurityContentObject(
        TrackedObjectType objectType,
        Agent targetAgent,
        TransportItem targetTransportItem,
        String newSecurityContentObjectName,
        ObjectTransportContext objectTransportContext,
        boolean batchMode
    ) {
        try {
            TrackedObject sourceTrackedObject = objectTransportContext.getSourceTrackedObject();
            SecurityContentCredential sourceSecurityContentCredential = securityContentCredentialDao.selectByTrackedObjectId(sourceTrackedObject.getId());
            // When no credential is stored for the source object, the validator's absence handler
            // is called and the method returns before any call to the target.
            if (sourceSecurityContentCredential == null) {
                cpiObjectImportExecutionValidator.handleSecurityContentCredentialAbsence(targetTransportItem, objectTransportContext, objectType, sourceTrackedObject.getName());
                return;
            }

            // The source payload is read by payloadId, and batchMode is passed on to the lookup.
            BlobStoreEntry payloadEntry = blobStoreEntryDao.getById(sourceTrackedObject.getPayloadId(), batchMode);

            // The stringified payload is parsed into a JSONObject, which the request factory
            // combines with the credential.
            JSONObject jsonObject = new JSONObject(payloadEntry.stringifyPayload().getStringifiedPayload());

            // Searches for the last tracked version of the new name and type on the target agent
            // within its organization; a non-null result leads to an update.
            TrackedObject targetTrackedObject = trackedObjectSearchService.getLastVersionOfObjectByNameTypeAndAgentId(
                newSecurityContentObjectName,
                objectType,
                targetAgent.getId(),
                targetAgent.getOrganizationId(),
                true,
                batchMode
            );

            RequestContext targetRequestContext = requestContextCreationService.createRequestContext(targetAgent);
            // Builds the request for this type from the new name, the stored credential and the
            // parsed payload.
            SecurityContentRequest securityContentRequest = SecurityContentRequestFactory.createSecurityContentRequest(objectType, newSecurityContentObjectName, sourceSecurityContentCredential, jsonObject);

            SecurityContent newSecurityContentObject = null;
            if (targetTrackedObject != null) {
                // For an existing object, the rollback record is saved first and then the object
                // is updated; otherwise it is created.
                saveTargetObjectIdThatWillBeUsedDuringRollingBack(targetTransportItem, targetAgent, newSecurityContentObjectName, objectType, batchMode);
                newSecurityContentObject = securityContentObjectsServiceFacade.updateSecurityContentObject(targetRequestContext, securityContentRequest, objectType);
            } else {
                newSecurityContentObject = securityContentObjectsServiceFacade.createSecurityContentObject(targetRequestContext, securityContentRequest, objectType);
            }

            if (newSecurityContentObject == null) {
                throw new ApplicationException(String.format("Couldn't find newSecurityContentObject %s", newSecurityContentObjectName));
            }

            targetTransportItem.setStatus(TransportItemStatus.SYNCHRONIZATION_REQUIRED);
            // For security content, the modification date is the deployedOn value of the returned
            // object.
            targetTransportItem.setObjectModificationDate(newSecurityContentObject.getDeployedOn());
            targetTransportItem.setObjectName(newSecurityContentObjectName);
            // The source credential id is written to the item's additional data and serialized
            // before the item is saved.
            targetTransportItem.getDeserializedAdditionalData().setSourceSecurityContentCredentialId(sourceSecurityContentCredential.getId());
            targetTransportItem.serializeAdditionalData();
            transportDao.updateTransportItem(targetTransportItem);

            objectTransportContext.setTransportItemId(targetTransportItem.getId());
            objectTransportContext.setTransportedObject(new TransportedCpiObject(
                newSecurityContentObjectName,
                objectType
            ));
            objectTransportContext.setStatus(TransportProcessStatus.OBJECT_CREATED_ON_THE_TARGET_SYSTEM);
        } catch (Exception ex) {
            DefaultExceptionHandler defaultExceptionHandler = new DefaultExceptionHandler();
            defaultExceptionHandler.handleException(ex, objectTransportContext);
        }
    }

    /**
     * Same flow as the other artifact types, with external resource references rewritten as well.
     * Resources are the source object's first-level children of external resource types. When the
     * id changes, both names and resource references are rewritten. When the id is unchanged, only
     * resource references are rewritten, and only if there are any. Creation sends metadata only,
     * and the model follows in an update.
     */
    private void transportFunctionLibraries(
        Agent prevAgent,
        Agent targetAgent,
        IntegrationPackage prevPackage,
        IntegrationPackage targetPackage,
        LandscapeItem prevLandscapeItem,
        LandscapeItem targetLandscapeItem,
        TransportItem sourceTransportItem,
        TransportItem targetTransportItem,
        String newFunctionLibrariesId,
        String newFunctionLibrariesName,
        String ticketInfo,
        ObjectTransportContext objectTransportContext,
        Landscape landscape,
        boolean batchMode
    ) {
        try {
            Assert.notNull(prevPackage, "Unexpected state: prev package not found!");
            Assert.notNull(targetPackage, "Unexpected state: target package not found!");

            TrackedObject prevFunctionLibraries = objectTransportContext.getPrevTrackedObject();
            RequestContext targetRequestContext = requestContextCreationService.createRequestContext(targetAgent);

            BlobStoreEntry functionLibrariesBlobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(
                prevFunctionLibraries.getDeserializedAdditionalData().getCpiArtifactArchiveId(),
                prevFunctionLibraries.getOrganizationId(),
                false
            );
            byte[] model = functionLibrariesBlobStoreEntry.getDecompressedPayload();

            String prevFunctionLibrariesId = prevFunctionLibraries.getName();
            CpiIntegrationObjectData prevFunctionLibrariesData = getArtifactData(prevAgent, prevPackage, prevFunctionLibrariesId, TrackedObjectType.CPI_FUNCTION_LIBRARIES);
            Assert.notNull(prevFunctionLibrariesData, "Couldn't find prev function libraries" + prevFunctionLibrariesId);
            CpiIntegrationObjectData newFunctionLibrariesData = getArtifactData(targetAgent, targetPackage, newFunctionLibrariesId, TrackedObjectType.CPI_FUNCTION_LIBRARIES);

            // External resources come from the source object, not the prev one.
            List<TrackedObject> externalResourcesFromSourceObject = getExternalResources(sourceTransportItem.getTrackedObject(), batchMode);

            CpiFunctionLibrariesModel functionLibrariesModel = CpiFunctionLibrariesModel.create(prevFunctionLibrariesId, model);
            // For example, an unchanged id with no resources leaves the archive exactly as stored,
            // while an unchanged id with two resources still has their references rewritten.
            if (!prevFunctionLibrariesId.equals(newFunctionLibrariesId)) {
                List<ReferenceResourcesReplacementInfo> referenceResourcesReplacementInfoList = new ArrayList<>();
                // Fills the list with replacement info for each resource, using the landscape
                // rules between the prev and target landscape items.
                CpiObjectModelFactory.enrichCpiObjectModelWithReferenceResourcesReplacementInfoList(
                    referenceResourcesReplacementInfoList,
                    externalResourcesFromSourceObject,
                    landscape,
                    targetLandscapeItem,
                    prevLandscapeItem
                );
                functionLibrariesModel.replacePartsOfFunctionLibrariesIfNeeds(
                    prevFunctionLibrariesId,
                    newFunctionLibrariesId,
                    newFunctionLibrariesName,
                    referenceResourcesReplacementInfoList
                );
            } else if (!externalResourcesFromSourceObject.isEmpty()) {
                List<ReferenceResourcesReplacementInfo> referenceResourcesReplacementInfoList = new ArrayList<>();
                // Same replacement info as above, applied without any name change.
                CpiObjectModelFactory.enrichCpiObjectModelWithReferenceResourcesReplacementInfoList(
                    referenceResourcesReplacementInfoList,
                    externalResourcesFromSourceObject,
                    landscape,
                    targetLandscapeItem,
                    prevLandscapeItem
                );
                functionLibrariesModel.replaceResourcesInfoIfNeeds(referenceResourcesReplacementInfoList);
            }

            if (newFunctionLibrariesData != null) {
                // For an existing target artifact, the rollback record is saved first, then one
                // update sends the metadata and the rewritten model.
                saveTargetObjectIdThatWillBeUsedDuringRollingBack(targetTransportItem, targetAgent, newFunctionLibrariesId, TrackedObjectType.CPI_FUNCTION_LIBRARIES, batchMode);

                updateFunctionLibraries(
                    targetRequestContext,
                    newFunctionLibrariesData.getExternalId(),
                    newFunctionLibrariesName,
                    prevFunctionLibrariesData.getDescription(),
                    targetPackage,
                    ticketInfo,
                    functionLibrariesModel.getBundledModel()
                );
            } else {
                // Created with metadata only; the model is sent by the update that follows.
                CreateFunctionLibrariesRequest createFunctionLibrariesRequest = CreateFunctionLibrariesRequest.builder()
                    .id(newFunctionLibrariesId)
                    .name(newFunctionLibrariesName)
                    .description(prevFunctionLibrariesData.getDescription())
                    .packageExternalId(targetPackage.getExternalId())
                    .packageTechnicalName(targetPackage.getTechnicalName())
                    .build();
                cpiFunctionLibrariesClient.createFunctionLibraries(targetRequestContext, createFunctionLibrariesRequest);

                CpiIntegrationObjectData newFunctionLibrariesDataAfterCreation = getArtifactData(targetAgent, targetPackage, newFunctionLibrariesId, TrackedObjectType.CPI_FUNCTION_LIBRARIES);

                updateFunctionLibraries(
                    targetRequestContext,
                    newFunctionLibrariesDataAfterCreation.getExternalId(),
                    newFunctionLibrariesName,
                    prevFunctionLibrariesData.getDescription(),
                    targetPackage,
                    ticketInfo,
                    functionLibrariesModel.getBundledModel()
                );
            }

            // The final reread supplies the external id and technical name for deployment and the
            // target item.
            newFunctionLibrariesData = getArtifactData(targetAgent, targetPackage, newFunctionLibrariesId, TrackedObjectType.CPI_FUNCTION_LIBRARIES);
            if (newFunctionLibrariesData == null) {
                throw new ApplicationException(String.format("Couldn't find function libraries collection %s", newFunctionLibrariesId));
            }
            if (targetLandscapeItem.getDeserializedAdditionalData().isDeployAfterTransport()) {
                cpiFunctionLibrariesClient.deployFunctionLibraries(
                    targetRequestContext,
                    targetPackage.getExternalId(),
                    newFunctionLibrariesData.getExternalId(),
                    newFunctionLibrariesData.getTechnicalName()
                );
            }

            targetTransportItem.setStatus(TransportItemStatus.SYNCHRONIZATION_REQUIRED);
            targetTransportItem.setObjectModificationDate(newFunctionLibrariesData.getModificationDate());
            targetTransportItem.setObjectName(newFunctionLibrariesData.getTechnicalName());
            transportDao.updateTransportItem(targetTransportItem);

            objectTransportContext.setTransportItemId(targetTransportItem.getId());
            objectTransportContext.setTransportedObject(new TransportedCpiObject(
                newFunctionLibrariesId,
                targetPackage.getTechnicalName(),
                TrackedObjectType.CPI_FUNCTION_LIBRARIES
            ));
            objectTransportContext.setStatus(TransportProcessStatus.OBJECT_CREATED_ON_THE_TARGET_SYSTEM);
        } catch (CpiEntityIsLockedException cpiEntityIsLockedException) {
            CpiEntityIsLockedExceptionHandler cpiEntityIsLockedExceptionHandler = new CpiEntityIsLockedExceptionHandler();
            cpiEntityIsLockedExceptionHandler.handleException(cpiEntityIsLockedException, objectTransportContext, targetPackage.getTechnicalName(), newFunctionLibrariesId);
        } catch (Exception ex) {
            DefaultExceptionHandler defaultExceptionHandler = new DefaultExceptionHandler();
            defaultExceptionHandler.handleException(ex, objectTransportContext);
        }
    }

    /**
     * Update for function libraries, sent through cpiRuntimeArtifactClient rather than
     * cpiFunctionLibrariesClient.
     */
    private void updateFunctionLibraries(
        RequestContext targetRequestContext,
        String externalId,
        String name,
        String description,
        IntegrationPackage targetPackage,
        String comment,
        byte[] bundledModel
    ) {
        UpdateFunctionLibrariesRequest updateRequest = UpdateFunctionLibrariesRequest.builder()
            .id(externalId)
            .name(name)
            .description(description)
            .packageExternalId(targetPackage.getExternalId())
            .packageTechnicalName(targetPackage.getTechnicalName())
            .comment(comment)
            .bundledModel(bundledModel)
            .build();
        cpiRuntimeArtifactClient.updateArtifact(targetRequestContext, updateRequest);
    }

    /**
     * Returns the first-level children of the given object, read with its agent and organization.
     * Only children whose type is one of the external resource types are kept, so an object
     * without such children gives an empty list.
     */
    private List<TrackedObject> getExternalResources(TrackedObject parentTrackedObject, boolean batchMode) {
        return trackedObjectSearchService.getChildObjects1stLevel(parentTrackedObject.getAgentId(), parentTrackedObject.getId(), parentTrackedObject.getOrganizationId(), batchMode)
            .stream()
            .filter(trackedObject -> TrackedObjectType.getCpiExternalResourcesTypes().contains(trackedObject.getObjectType()))
            .collect(Collectors.toList());
    }

    /**
     * Same flow as the other artifact types, without resource rewriting. On creation the bundled
     * model is sent in the create request and sent again in the update that follows.
     */
    private void transportImportedArchives(
        Agent prevAgent,
        Agent targetAgent,
        IntegrationPackage prevPackage,
        IntegrationPackage targetPackage,
        LandscapeItem targetLandscapeItem,
        TransportItem targetTransportItem,
        String newImportedArchivesId,
        String newImportedArchivesName,
        String ticketInfo,
        ObjectTransportContext objectTransportContext,
        boolean batchMode
    ) {
        try {
            Assert.notNull(prevPackage, "Unexpected state: prev package not found!");
            Assert.notNull(targetPackage, "Unexpected state: target package not found!");

            TrackedObject prevImportedArchives = objectTransportContext.getPrevTrackedObject();
            RequestContext targetRequestContext = requestContextCreationService.createRequestContext(targetAgent);

            BlobStoreEntry importedArchivesBlobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(
                prevImportedArchives.getDeserializedAdditionalData().getCpiArtifactArchiveId(),
                prevImportedArchives.getOrganizationId(),
                false
            );
            byte[] model = importedArchivesBlobStoreEntry.getDecompressedPayload();

            String prevImportedArchivesId = prevImportedArchives.getName();
            CpiIntegrationObjectData prevImportedArchivesData = getArtifactData(prevAgent, prevPackage, prevImportedArchivesId, TrackedObjectType.CPI_IMPORTED_ARCHIVES);
            Assert.notNull(prevImportedArchivesData, "Couldn't find prev imported archives " + prevImportedArchivesId);
            CpiIntegrationObjectData newImportedArchivesData = getArtifactData(targetAgent, targetPackage, newImportedArchivesId, TrackedObjectType.CPI_IMPORTED_ARCHIVES);

            // The model is created under the prev id and renamed only when the new id differs.
            CpiImportedArchivesModel importedArchivesModel = CpiImportedArchivesModel.create(prevImportedArchivesId, model);
            if (!prevImportedArchivesId.equals(newImportedArchivesId)) {
                importedArchivesModel.replacePartsOfImportedArchivesIfNeeds(prevImportedArchivesId, newImportedArchivesId, newImportedArchivesName);
            }

            if (newImportedArchivesData != null) {
                // For an existing target artifact, the rollback record is saved first, then one
                // update sends the metadata and the model.
                saveTargetObjectIdThatWillBeUsedDuringRollingBack(targetTransportItem, targetAgent, newImportedArchivesId, TrackedObjectType.CPI_IMPORTED_ARCHIVES, batchMode);

                updateImportedArchives(
                    targetRequestContext,
                    newImportedArchivesData.getExternalId(),
                    newImportedArchivesName,
                    prevImportedArchivesData.getDescription(),
                    targetPackage,
                    ticketInfo,
                    importedArchivesModel.getBundledModel()
                );
            } else {
                CreateImportedArchivesRequest createImportedArchivesRequest = CreateImportedArchivesRequest.builder()
                    .id(newImportedArchivesId)
                    .name(newImportedArchivesName)
                    .description(prevImportedArchivesData.getDescription())
                    .packageExternalId(targetPackage.getExternalId())
                    .packageTechnicalName(targetPackage.getTechnicalName())
                    .bundledModel(importedArchivesModel.getBundledModel())
                    .build();
                cpiImportedArchivesClient.createImportedArchives(targetRequestContext, createImportedArchivesRequest);

                // Reread after creation for the external id that the follow-up update needs.
                CpiIntegrationObjectData newImportedArchivesDataAfterCreation = getArtifactData(targetAgent, targetPackage, newImportedArchivesId, TrackedObjectType.CPI_IMPORTED_ARCHIVES);

                updateImportedArchives(
                    targetRequestContext,
                    newImportedArchivesDataAfterCreation.getExternalId(),
                    newImportedArchivesName,
                    prevImportedArchivesData.getDescription(),
                    targetPackage,
                    ticketInfo,
                    importedArchivesModel.getBundledModel()
                );
            }

            newImportedArchivesData = getArtifactData(targetAgent, targetPackage, newImportedArchivesId, TrackedObjectType.CPI_IMPORTED_ARCHIVES);
            if (newImportedArchivesData == null) {
                throw new ApplicationException(String.format("Couldn't find imported archives collection %s", newImportedArchivesId));
            }
            // Deploys by package external id, artifact external id and technical name, and only
            // when the target landscape item asks for it.
            if (targetLandscapeItem.getDeserializedAdditionalData().isDeployAfterTransport()) {
                cpiImportedArchivesClient.deployImportedArchives(
                    targetRequestContext,
                    targetPackage.getExternalId(),
                    newImportedArchivesData.getExternalId(),
                    newImportedArchivesData.getTechnicalName()
                );
            }

            targetTransportItem.setStatus(TransportItemStatus.SYNCHRONIZATION_REQUIRED);
            targetTransportItem.setObjectModificationDate(newImportedArchivesData.getModificationDate());
            targetTransportItem.setObjectName(newImportedArchivesData.getTechnicalName());
            transportDao.updateTransportItem(targetTransportItem);

            objectTransportContext.setTransportItemId(targetTransportItem.getId());
            objectTransportContext.setTransportedObject(new TransportedCpiObject(
                newImportedArchivesId,
                targetPackage.getTechnicalName(),
                TrackedObjectType.CPI_IMPORTED_ARCHIVES
            ));
            objectTransportContext.setStatus(TransportProcessStatus.OBJECT_CREATED_ON_THE_TARGET_SYSTEM);
        } catch (CpiEntityIsLockedException cpiEntityIsLockedException) {
            CpiEntityIsLockedExceptionHandler cpiEntityIsLockedExceptionHandler = new CpiEntityIsLockedExceptionHandler();
            cpiEntityIsLockedExceptionHandler.handleException(cpiEntityIsLockedException, objectTransportContext, targetPackage.getTechnicalName(), newImportedArchivesId);
        } catch (Exception ex) {
            DefaultExceptionHandler defaultExceptionHandler = new DefaultExceptionHandler();
            defaultExceptionHandler.handleException(ex, objectTransportContext);
        }
    }

    /**
     * Update for imported archives, also sent through cpiRuntimeArtifactClient.
     */
    private void updateImportedArchives(
        RequestContext targetRequestContext,
        String externalId,
        String name,
        String description,
        IntegrationPackage targetPackage,
        String comment,
        byte[] bundledModel
    ) {
        UpdateImportedArchivesRequest updateRequest = UpdateImportedArchivesRequest.builder()
            .id(externalId)
            .name(name)
            .description(description)
            .packageExternalId(targetPackage.getExternalId())
            .packageTechnicalName(targetPackage.getTechnicalName())
            .comment(comment)
            .bundledModel(bundledModel)
            .build();
        cpiRuntimeArtifactClient.updateArtifact(targetRequestContext, updateRequest);
    }

    /**
     * Works like transportFunctionLibraries, including resource rewriting, with one fallback on
     * creation. If creating the mapping or its first update fails with a message containing "meta
     * info file not found", the meta info file is removed from the model and creation is retried
     * with the model in the create request. Deployment uses the external id only. Lock errors are
     * reported with the target package name and new id.
     */
    private void transportCpiMessageMapping(
        Agent prevAgent,
        Agent targetAgent,
        IntegrationPackage prevPackage,
        IntegrationPackage targetPackage,
        LandscapeItem prevLandscapeItem,
        LandscapeItem targetLandscapeItem,
        TransportItem sourceTransportItem,
        TransportItem targetTransportItem,
        String newCpiMessageMappingId,
        String newCpiMessageMappingName,
        String ticketInfo,
        ObjectTransportContext objectTransportContext,
        Landscape landscape,
        boolean batchMode
    ) {
        try {
            Assert.notNull(prevPackage, "Unexpected state: prev package not found!");
            Assert.notNull(targetPackage, "Unexpected state: target package not found!");

            TrackedObject prevCpiMessageMapping = objectTransportContext.getPrevTrackedObject();
            RequestContext targetRequestContext = requestContextCreationService.createRequestContext(targetAgent);

            BlobStoreEntry cpiMessageMappingBlobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(
                prevCpiMessageMapping.getDeserializedAdditionalData().getCpiArtifactArchiveId(),
                prevCpiMessageMapping.getOrganizationId(),
                false
            );
            byte[] model = cpiMessageMappingBlobStoreEntry.getDecompressedPayload();

            String prevCpiMessageMappingId = prevCpiMessageMapping.getName();
            CpiIntegrationObjectData prevCpiMessageMappingData = getArtifactData(prevAgent, prevPackage, prevCpiMessageMappingId, TrackedObjectType.CPI_MESSAGE_MAPPING);
            Assert.notNull(prevCpiMessageMappingData, "Couldn't find prev cpi message mapping" + prevCpiMessageMappingId);
            CpiIntegrationObjectData newCpiMessageMappingData = getArtifactData(targetAgent, targetPackage, newCpiMessageMappingId, TrackedObjectType.CPI_MESSAGE_MAPPING);

            // External resources come from the source object, not the prev one, and drive the
            // reference rewriting below.
            List<TrackedObject> externalResourcesFromSourceObject = getExternalResources(sourceTransportItem.getTrackedObject(), batchMode);

            CpiMessageMappingModel cpiMessageMappingModel = CpiMessageMappingModel.create(prevCpiMessageMappingId, model);
            // When the id changes, names and resource references are rewritten. When it is
            // unchanged, only resource references are rewritten, and only if there are any.
            if (!prevCpiMessageMappingId.equals(newCpiMessageMappingId)) {
                List<ReferenceResourcesReplacementInfo> referenceResourcesReplacementInfoList = new ArrayList<>();
                CpiObjectModelFactory.enrichCpiObjectModelWithReferenceResourcesReplacementInfoList(
                    referenceResourcesReplacementInfoList,
                    externalResourcesFromSourceObject,
                    landscape,
                    targetLandscapeItem,
                    prevLandscapeItem
                );
                cpiMessageMappingModel.replacePartsOfCpiMessageMappingIfNeeds(
                    prevCpiMessageMappingId,
                    newCpiMessageMappingId,
                    newCpiMessageMappingName,
                    referenceResourcesReplacementInfoList
                );
            } else if (!externalResourcesFromSourceObject.isEmpty()) {
                List<ReferenceResourcesReplacementInfo> referenceResourcesReplacementInfoList = new ArrayList<>();
                CpiObjectModelFactory.enrichCpiObjectModelWithReferenceResourcesReplacementInfoList(
                    referenceResourcesReplacementInfoList,
                    externalResourcesFromSourceObject,
                    landscape,
                    targetLandscapeItem,
                    prevLandscapeItem
                );
                cpiMessageMappingModel.replaceResourcesInfoIfNeeds(referenceResourcesReplacementInfoList);
            }

            if (newCpiMessageMappingData != null) {
                // For an existing target mapping, the rollback record is saved first, then one
                // update sends the metadata and the rewritten model.
                saveTargetObjectIdThatWillBeUsedDuringRollingBack(targetTransportItem, targetAgent, newCpiMessageMappingId, TrackedObjectType.CPI_MESSAGE_MAPPING, batchMode);

                updateMessageMapping(
                    targetRequestContext,
                    newCpiMessageMappingData.getExternalId(),
                    newCpiMessageMappingName,
                    prevCpiMessageMappingData.getDescription(),
                    targetPackage,
                    ticketInfo,
                    cpiMessageMappingModel.getBundledModel()
                );
            } else {
                CreateMessageMappingRequest createMessageMappingRequest = CreateMessageMappingRequest.builder()
                    .id(newCpiMessageMappingId)
                    .name(newCpiMessageMappingName)
                    .description(prevCpiMessageMappingData.getDescription())
                    .packageExternalId(targetPackage.getExternalId())
                    .packageTechnicalName(targetPackage.getTechnicalName())
                    .build();
                // The normal path creates the mapping with metadata only, rereads it for its
                // external id and updates it with the model.
                try {
                    cpiMessageMappingClient.createMessageMapping(targetRequestContext, createMessageMappingRequest);
                    CpiIntegrationObjectData newCpiMessageMappingDataAfterCreation = getArtifactData(targetAgent, targetPackage, newCpiMessageMappingId, TrackedObjectType.CPI_MESSAGE_MAPPING);
                    updateMessageMapping(
                        targetRequestContext,
                        newCpiMessageMappingDataAfterCreation.getExternalId(),
                        newCpiMessageMappingName,
                        prevCpiMessageMappingData.getDescription(),
                        targetPackage,
                        ticketInfo,
                        cpiMessageMappingModel.getBundledModel()
                    );
                } catch (Exception ex) {
                    // Any other error is rethrown to the outer handlers, and so is an error whose
                    // message is null, because StringUtils.contains returns false for a null
                    // message.
                    if (!StringUtils.contains(ex.getMessage(), "meta info file not found")) {
                        throw ex;
                    }
                    // The warning names the prev id and the cloud platform type and system id of
                    // both agents.
                    log.warn("Meta info file not found exception occurred during transport the cpi message mapping with name: {} from {} agent: {} to {} agent: {}",
                        prevCpiMessageMappingId,
                        prevAgent.getDeserializedAdditionalData().getCloudPlatformType(),
                        prevAgent.getSystemId(),
                        targetAgent.getDeserializedAdditionalData().getCloudPlatformType(),
                        targetAgent.getSystemId()
                    );

                    // The retry sends the model inside the create request and no update follows. A
                    // second failure propagates to the outer handlers.
                    cpiMessageMappingModel.deleteMetaInfoFile();
                    createMessageMappingRequest.setBundledModel(cpiMessageMappingModel.getBundledModel());

                    cpiMessageMappingClient.createMessageMapping(targetRequestContext, createMessageMappingRequest);
                }
            }

            // The final reread must find the mapping whichever creation path ran.
            newCpiMessageMappingData = getArtifactData(targetAgent, targetPackage, newCpiMessageMappingId, TrackedObjectType.CPI_MESSAGE_MAPPING);
            if (newCpiMessageMappingData == null) {
                throw new ApplicationException(String.format("Couldn't find cpi message mapping %s", newCpiMessageMappingId));
            }
            if (targetLandscapeItem.getDeserializedAdditionalData().isDeployAfterTransport()) {
                cpiMessageMappingClient.deployMessageMapping(targetRequestContext, targetPackage.getExternalId(), newCpiMessageMappingData.getExternalId());
            }

            targetTransportItem.setStatus(TransportItemStatus.SYNCHRONIZATION_REQUIRED);
            targetTransportItem.setObjectModificationDate(newCpiMessageMappingData.getModificationDate());
            targetTransportItem.setObjectName(newCpiMessageMappingData.getTechnicalName());
            transportDao.updateTransportItem(targetTransportItem);

            objectTransportContext.setTransportItemId(targetTransportItem.getId());
            objectTransportContext.setTransportedObject(new TransportedCpiObject(
                newCpiMessageMappingId,
                targetPackage.getTechnicalName(),
                TrackedObjectType.CPI_MESSAGE_MAPPING
            ));
            objectTransportContext.setStatus(TransportProcessStatus.OBJECT_CREATED_ON_THE_TARGET_SYSTEM);
        } catch (CpiEntityIsLockedException cpiEntityIsLockedException) {
            CpiEntityIsLockedExceptionHandler cpiEntityIsLockedExceptionHandler = new CpiEntityIsLockedExceptionHandler();
            cpiEntityIsLockedExceptionHandler.handleException(cpiEntityIsLockedException, objectTransportContext, targetPackage.getTechnicalName(), newCpiMessageMappingId);
        } catch (Exception ex) {
            DefaultExceptionHandler defaultExceptionHandler = new DefaultExceptionHandler();
            defaultExceptionHandler.handleException(ex, objectTransportContext);
        }
    }

    /**
     * Update for message mappings through cpiMessageMappingClient, without additional attributes.
     */
    private void updateMessageMapping(
        RequestContext targetRequestContext,
        String externalId,
        String name,
        String description,
        IntegrationPackage targetPackage,
        String comment,
        byte[] bundledModel
    ) {
        UpdateMessageMappingRequest updateRequest = UpdateMessageMappingRequest.builder()
            .id(externalId)
            .name(name)
            .description(description)
            .packageExternalId(targetPackage.getExternalId())
            .packageTechnicalName(targetPackage.getTechnicalName())
            .comment(comment)
            .bundledModel(bundledModel)
            .build();
        cpiMessageMappingClient.updateArtifact(targetRequestContext, updateRequest);
    }

    /**
     * Copies the prev iFlow's archive to the target under newIFlowId and returns the reread target
     * artifact, or throws if it cannot be found afterwards. Renaming uses the message-flow URLs
     * from the source payload, the landscape's common naming rules and the resource references.
     * With an unchanged id, only the resource references are rewritten. The method has no catch,
     * so errors reach transportCpiIFlow's handlers.
     */
    private CpiIntegrationObjectData createIFlow(
        Agent prevAgent,
        Agent targetAgent,
        IntegrationPackage prevPackage,
        IntegrationPackage targetPackage,
        TrackedObject prevIFlow,
        String newIFlowId,
        String newIFlowName,
        LandscapeItem targetLandscapeItem,
        LandscapeItem prevLandscapeItem,
        TransportItem targetTransportItem,
        Landscape landscape,
        TrackedObject sourceTrackedObject,
        boolean batchMode,
        String ticketInfo
    ) {
        String prevIFlowId = prevIFlow.getName();
        // The archive comes from the prev object's cpiArtifactArchiveId, with batchMode passed to
        // the lookup.
        BlobStoreEntry cpiArtifactBlobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(
            prevIFlow.getDeserializedAdditionalData().getCpiArtifactArchiveId(),
            prevIFlow.getOrganizationId(),
            batchMode
        );
        byte[] bundledModel = cpiArtifactBlobStoreEntry.getDecompressedPayload();
        // Live prev data supplies the description, and the target lookup decides between update
        // and create.
        CpiIntegrationObjectData prevIflowData = getArtifactData(prevAgent, prevPackage, prevIFlowId, TrackedObjectType.CPI_IFLOW);
        Assert.notNull(prevIflowData, "Couldn't find prev integration flow " + prevIFlowId);
        CpiIntegrationObjectData newIflowData = getArtifactData(targetAgent, targetPackage, newIFlowId, TrackedObjectType.CPI_IFLOW);

        RequestContext targetRequestContext = requestContextCreationService.createRequestContext(targetAgent);

        List<TrackedObject> externalResourcesFromSourceIFlow = getExternalResources(sourceTrackedObject, batchMode);

        // The model is created under the prev id, and names are rewritten to the new id only when
        // the ids differ.
        IFlowModel iFlowModel = IFlowModel.create(prevIFlowId, bundledModel);
        if (!prevIFlowId.equals(newIFlowId)) {
            // Renaming needs the source object's own payload, from which pairs of message-flow id
            // and URL are parsed for the replacement parameters.
            BlobStoreEntry payload = blobStoreEntryDao.getByIdAndOrganizationId(
                sourceTrackedObject.getPayloadId(),
                sourceTrackedObject.getOrganizationId(),
                batchMode
            );

            // The first flag is fixed to false and the run mode to normal data. The next flag is
            // true when the target landscape item is not the landscape's source item, and the one
            // after is true when the landscape is not binary. The mapping rules and target
            // landscape item are passed through.
            IFlowModelParser.IFlowModelReplacementParameters parameters = new IFlowModelParser.IFlowModelReplacementParameters(
                false,
                iFlowModel.getTechnicalName(),
                newIFlowId,
                newIFlowName,
                TestCaseRunningMode.RUN_WITH_NORMAL_DATA,
                !targetLandscapeItem.getId().equals(landscape.getSourceLandscapeItem().getId()),
                !landscape.isBinary(),
                landscape.getDeserializedAdditionalData().getCommonObjectNameMappingRules(),
                IFlowModelParser.parseMessageFlowIdToUrlMap(payload.getDecompressedPayload()),
                targetLandscapeItem
            );

            // Adds resource replacement info to the list owned by the parameters before the
            // rewrite runs.
            CpiObjectModelFactory.enrichCpiObjectModelWithReferenceResourcesReplacementInfoList(
                parameters.getReferenceResourcesReplacementInfoList(),
                externalResourcesFromSourceIFlow,
                landscape,
                targetLandscapeItem,
                prevLandscapeItem
            );
            IFlowModelParser.replacePartsOfIFlowIfNeeds(iFlowModel, parameters);
        } else if (!externalResourcesFromSourceIFlow.isEmpty()) {
            // Default parameters serve only as the holder of the resource replacement list.
            IFlowModelParser.IFlowModelReplacementParameters parameters = new IFlowModelParser.IFlowModelReplacementParameters();
            CpiObjectModelFactory.enrichCpiObjectModelWithReferenceResourcesReplacementInfoList(
                parameters.getReferenceResourcesReplacementInfoList(),
                externalResourcesFromSourceIFlow,
                landscape,
                targetLandscapeItem,
                prevLandscapeItem
            );
            iFlowModel.replaceResourcesInfoIfNeeds(parameters.getReferenceResourcesReplacementInfoList());
        }

        // For an existing target iFlow, the rollback record is saved first, then one update sends
        // the source object's additional attributes and the rewritten model.
        if (newIflowData != null) {
            saveTargetObjectIdThatWillBeUsedDuringRollingBack(targetTransportItem, targetAgent, newIFlowId, TrackedObjectType.CPI_IFLOW, batchMode);

            updateIFlow(
                targetRequestContext,
                newIflowData.getExternalId(),
                newIFlowName,
                prevIflowData.getDescription(),
                targetPackage,
                ticketInfo,
                sourceTrackedObject.getDeserializedAdditionalData().getAdditionalAttributes(),
                iFlowModel.getBundledModel()
            );
        } else {
            // A new iFlow is created with metadata and the source object's additional attributes,
            // then reread for its external id and updated with the model.
            CreateIFlowRequest createIFlowRequest = CreateIFlowRequest.builder()
                .id(newIFlowId)
                .name(newIFlowName)
                .description(prevIflowData.getDescription())
                .packageExternalId(targetPackage.getExternalId())
                .packageTechnicalName(targetPackage.getTechnicalName())
                .additionalAttrs(sourceTrackedObject.getDeserializedAdditionalData().getAdditionalAttributes())
                .build();

            cpiIntegrationFlowClient.createIFlow(targetRequestContext, createIFlowRequest);

            CpiIntegrationObjectData newIflowDataAfterCreation = getArtifactData(targetAgent, targetPackage, newIFlowId, TrackedObjectType.CPI_IFLOW);

            updateIFlow(
                targetRequestContext,
                newIflowDataAfterCreation.getExternalId(),
                newIFlowName,
                prevIflowData.getDescription(),
                targetPackage,
                ticketInfo,
                sourceTrackedObject.getDeserializedAdditionalData().getAdditionalAttributes(),
                iFlowModel.getBundledModel()
            );
        }

        // The reread result is returned to transportCpiIFlow, where it becomes createdIFlow.
        newIflowData = getArtifactData(targetAgent, targetPackage, newIFlowId, TrackedObjectType.CPI_IFLOW);
        if (newIflowData == null) {
            throw new ApplicationException(String.format("Couldn't find integration flow %s", newIFlowId));
        }
        return newIflowData;
    }

    /**
     * Update request for an iFlow; besides value mappings, this is the only artifact update here
     * that carries additional attributes.
     */
    private void updateIFlow(
        RequestContext targetRequestContext,
        String externalId,
        String name,
        String description,
        IntegrationPackage targetPackage,
        String comment,
        AdditionalAttributes additionalAttributes,
        byte[] bundledModel
    ) {
        UpdateIFlowRequest updateRequest = UpdateIFlowRequest.builder()
            .id(externalId)
            .name(name)
            .description(description)
            .packageExternalId(targetPackage.getExternalId())
            .packageTechnicalName(targetPackage.getTechnicalName())
            .comment(comment)
            .bundledModel(bundledModel)
            .additionalAttrs(additionalAttributes)
            .build();
        cpiIntegrationFlowClient.updateArtifact(targetRequestContext, updateRequest);
    }

    /**
     * Works out which security content references are missing on the target and stores them on the
     * target item. It asks for a configuration tracked object for the source iFlow, then uploads
     * the target's external configuration only when it differs from what the target iFlow holds.
     * It returns true only when an upload happened; an empty configuration list or no difference
     * returns false.
     */
    private boolean applyIFlowConfiguration(
        CurrentTransportConfiguration currentTransportConfiguration,
        Agent sourceAgent,
        Agent targetAgent,
        Landscape landscape,
        LandscapeItem sourceLandscapeItem,
        LandscapeItem targetLandscapeItem,
        TransportItem sourceTransportItem,
        TransportItem targetTransportItem,
        String newIFlowId,
        TrackedObject sourceIFlow,
        RequestContext targetRequestContext,
        boolean batchMode
    ) {
        // With a single argument, isNoneBlank means the id is not blank. Only items with a stored
        // configuration id get their security content reference info enriched, for the source and
        // target landscape items.
        if (StringUtils.isNoneBlank(sourceTransportItem.getStoredTransportConfigurationId())) {
            cpiIFlowTransportConfigurationService.enrichTransportConfigurationSecurityContentReferencesInfo(
                currentTransportConfiguration,
                landscape,
                sourceIFlow,
                Arrays.asList(sourceLandscapeItem.getId(), targetLandscapeItem.getId()),
                batchMode
            );
        }

        // Missing references that the configuration records for the target landscape item.
        List<SecurityContentReference> notFoundSecurityContentReferences = currentTransportConfiguration
            .getLandscapeItemIdToNotFoundSecurityContentReferencesMap()
            .get(targetLandscapeItem.getId());

        List<SecurityContentReference> simpleSecurityContentReferences = currentTransportConfiguration
            .getSimpleSecurityContentReferences();

        SecurityContentReferenceStorage securityContentReferenceStorage = currentTransportConfiguration
            .getLandscapeItemIdToSecurityContentReferenceStorageMap()
            .get(targetLandscapeItem.getId());

        // When a reference storage exists for the target, the references found missing among the
        // simple references are appended to that same list, so the configuration object changes in
        // place.
        if (securityContentReferenceStorage != null) {
            notFoundSecurityContentReferences
                .addAll(cpiSecurityContentReferenceService.checkSecurityContentReferences(simpleSecurityContentReferences, securityContentReferenceStorage));
        }
        // The list is stored in the target item's additional data and serialized; the item itself
        // is saved later in updateTargetTransportItemAndTransportTrackedObjectsResultItem.
        targetTransportItem.getDeserializedAdditionalData()
            .setNotFoundSecurityContentReferences(notFoundSecurityContentReferences);
        targetTransportItem.serializeAdditionalData();

        // External configurations that the target landscape item should receive, taken from the
        // current configuration.
        List<CpiExternalConfiguration> cpiExternalConfigurations = CpiTransportConfigurationUtils.getCpiExternalConfigurations(
            targetLandscapeItem,
            currentTransportConfiguration
        );

        // Asks for the configuration tracked object of the source iFlow to be created if needed,
        // in the source organization and with "SYSTEM" as the creator.
        cpiIFlowTransportConfigurationService.createTransportConfigurationTrackedObjectIfNecessary(
            sourceAgent.getOrganizationId(),
            "SYSTEM",
            landscape,
            sourceIFlow,
            currentTransportConfiguration.getTransportConfigurationData()
        );

        // Uploads only when there is something to apply and it differs from the target. If the
        // target iFlow already holds the same values, diffExists is false and false is returned
        // without an upload.
        if (CollectionUtils.isNotEmpty(cpiExternalConfigurations)) {
            DiffReport diffReport = compareIFlowConfigurations(targetAgent, newIFlowId, cpiExternalConfigurations);
            if (diffReport.isDiffExists()) {
                cpiIntegrationFlowExternalConfigurationsClient.uploadCpiExternalConfiguration(
                    targetRequestContext,
                    newIFlowId,
                    cpiExternalConfigurations
                );
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Three outcomes. With a created iFlow, the item gets SYNCHRONIZATION_REQUIRED plus the
     * created artifact's date and name, and the context is marked created. With only configuration
     * applied, the context is marked created and the item's fields stay as they were. With
     * neither, the context status is left alone. In every case the item is saved and the
     * transported object is set with the target package name.
     */
    private void updateTargetTransportItemAndTransportTrackedObjectsResultItem(IntegrationPackage targetPackage, TransportItem targetTransportItem, String newIFlowId, ObjectTransportContext objectTransportContext, CpiIntegrationObjectData createdIFlow, boolean iFlowConfigurationApplied) {
        if (createdIFlow != null) {
            targetTransportItem.setStatus(TransportItemStatus.SYNCHRONIZATION_REQUIRED);
            targetTransportItem.setObjectModificationDate(createdIFlow.getModificationDate());
            targetTransportItem.setObjectName(createdIFlow.getTechnicalName());
            objectTransportContext.setTransportItemId(targetTransportItem.getId());
            objectTransportContext.setStatus(TransportProcessStatus.OBJECT_CREATED_ON_THE_TARGET_SYSTEM);
        } else if (iFlowConfigurationApplied) {
            objectTransportContext.setTransportItemId(targetTransportItem.getId());
            objectTransportContext.setStatus(TransportProcessStatus.OBJECT_CREATED_ON_THE_TARGET_SYSTEM);
        }
        transportDao.updateTransportItem(targetTransportItem);
        objectTransportContext.setTransportedObject(new TransportedCpiObject(
            newIFlowId,
            targetPackage.getTechnicalName(),
            TrackedObjectType.CPI_IFLOW)
        );
    }


    /**
     * Both names are derived from the same source package name, each with the rules of its own
     * landscape item. For example, one source name leads to a lookup on the prev agent under the
     * prev item's name and one on the target agent under the target item's name. Either side is
     * null when that agent has no such package.
     */
    private Pair<IntegrationPackage, IntegrationPackage> getPrevAndTargetPackage(Agent prevAgent, Agent targetAgent, String sourcePackageTechnicalName, LandscapeItem prevLandscapeItem, LandscapeItem targetLandscapeItem, Landscape landscape) {
        IntegrationPackage prevIntegrationPackage = getIntegrationPackageIfExists(
            prevAgent,
            CpiTransportConfigurationUtils.createNewTechnicalName(sourcePackageTechnicalName, prevLandscapeItem, TrackedObjectType.PACKAGE, landscape)
        );

        IntegrationPackage targetIntegrationPackage = getIntegrationPackageIfExists(
            targetAgent,
            CpiTransportConfigurationUtils.createNewTechnicalName(sourcePackageTechnicalName, targetLandscapeItem, TrackedObjectType.PACKAGE, landscape)
        );
        return new ImmutablePair<>(prevIntegrationPackage, targetIntegrationPackage);
    }

    /**
     * Finds the target tracked object for the new id and asks the factory to load its model from
     * the target system; the Optional is empty when the factory loads none.
     */
    private Optional<CpiObjectModel> getExistingCpiObjectModel(
        TransportEntitiesContext transportEntitiesContext,
        String newCpiObjectId,
        boolean batchMode
    ) {
        TrackedObject targetTrackedObject = transportEntitiesContext.findTargetTrackedObject(newCpiObjectId, false, batchMode);
        return cpiObjectModelFactory.loadFromTargetSystem(transportEntitiesContext, targetTrackedObject, newCpiObjectId);
    }

    /**
     * Method object for getIFlowBpmnPayload: construct it with the item id and organization, call
     * invoke once, then read the two getters. Before invoke both getters return null. As an inner
     * class it uses the outer service's transportEntitiesContextFactory.
     */
    private class GetTransportEntitiesContextAndNewIFlowMetadata {
        private String targetTransportItemId;
        private String organizationId;
        private TransportEntitiesContext transportEntitiesContext;
        private TechnicalNameAndDisplayedName newTechnicalNameAndNewDisplayedName;

        public GetTransportEntitiesContextAndNewIFlowMetadata(String targetTransportItemId, String organizationId) {
            this.targetTransportItemId = targetTransportItemId;
            this.organizationId = organizationId;
        }

        public TransportEntitiesContext getTransportEntitiesContext() {
            return transportEntitiesContext;
        }

        public TechnicalNameAndDisplayedName getNewTechnicalNameAndNewDisplayedName() {
            return newTechnicalNameAndNewDisplayedName;
        }

        public GetTransportEntitiesContextAndNewIFlowMetadata invoke() {
            transportEntitiesContext = transportEntitiesContextFactory.create(targetTransportItemId, organizationId, false);

            // Only target agents on the CPI platform are served, and any other platform is named
            // in the exception.
            if (!Platform.CPI.equals(transportEntitiesContext.getTargetAgent().getPlatform())) {
                throw new ApplicationException(String.format("CPI platform was expected but %s was received", transportEntitiesContext.getTargetAgent().getPlatform()));
            }

            TrackedObject sourceTrackedObject = transportEntitiesContext.getSourceTrackedObject();
            // Only iFlow source objects are accepted, because the caller works with iFlow models.
            if (!TrackedObjectType.CPI_IFLOW.equals(sourceTrackedObject.getObjectType())) {
                throw new ApplicationException(String.format("CPI_IFLOW was expected but %s was received", sourceTrackedObject.getObjectType()));
            }

            Landscape landscape = transportEntitiesContext.getLandscape();
            // Derives the new technical and displayed names with the same rules processCpiObjects
            // uses, passing CPI_IFLOW as the type since it was checked above.
            newTechnicalNameAndNewDisplayedName = CpiTransportConfigurationUtils.getNewTechnicalNameAndNewDisplayedName(
                sourceTrackedObject.getName(),
                sourceTrackedObject.getDisplayedName(),
                transportEntitiesContext.getTargetLandscapeItem(),
                sourceTrackedObject.getObjectType(),
                landscape
            );
            return this;
        }
    }

    /**
     * True only when the object lists interface determination URLs and PartnerDirectoryUtils
     * recognises the param id as an interface determination one.
     */
    private boolean checkIfInterfaceDetermination(TrackedObject trackedObject, String paramId) {
        return CollectionUtils.isNotEmpty(trackedObject.getDeserializedAdditionalData().getInterfaceDeterminationUrls()) &&
            PartnerDirectoryUtils.identifyInterfaceDeterminationObjectUsingParamId(paramId);
    }

    /**
     * True only when the object lists embedded interface determination URLs and the param id is
     * recognised as a receiver determination one.
     */
    private boolean checkIfEmbeddedInterface(TrackedObject trackedObject, String paramId) {
        return CollectionUtils.isNotEmpty(trackedObject.getDeserializedAdditionalData().getEmbeddedInterfaceDeterminationUrls()) &&
            PartnerDirectoryUtils.identifyReceiverDeterminationObjectUsingParamId(paramId);
    }

    /**
     * Picks raw or decompressed stored bytes by content type, then rewrites interface
     * determination URLs by the landscape rule unless the landscape's iFlow technical-name rule is
     * NO_ACTION. For example, a content type outside the list with URLs and a matching param id is
     * decompressed and then rewritten. A "zip" payload without URLs is returned exactly as stored.
     */
    private byte[] retrieveBinaryParameterPayloadUsingParamIdAndContentTypeCriteria(String paramId, TrackedObject previousTrackedObject, BlobStoreEntry blobStoreEntry, Landscape landscape) {
        byte[] payload;
        if (CONTENT_TYPES_WITHOUT_COMPRESSION.contains(previousTrackedObject.getDeserializedAdditionalData().getContentType())) {
            payload = blobStoreEntry.getPayload();
        } else {
            payload = blobStoreEntry.getDecompressedPayload();
        }

        ParameterMappingRule parameterMappingRule = landscape.getDeserializedAdditionalData()
            .getCommonObjectNameMappingRules()
            .getObjectTypeToTechnicalNameMappingRuleMap()
            .get(TrackedObjectType.CPI_IFLOW);
        // An absent iFlow rule counts as not NO_ACTION, so rewriting stays enabled.
        boolean isIFlowTechnicalNameNoAction = parameterMappingRule != null && parameterMappingRule.getRuleType() == RuleType.NO_ACTION;

        if (checkIfInterfaceDetermination(previousTrackedObject, paramId) && !isIFlowTechnicalNameNoAction) {
            payload = partnerDirectoryParametersServiceFacade.updateInterfaceDeterminationParamPayloadByLandscapeRule(
                landscape,
                payload,
                previousTrackedObject.getDeserializedAdditionalData().getInterfaceDeterminationUrls()
            );
        }

        // Both rewrites can apply in turn, with the second working on the output of the first.
        if (checkIfEmbeddedInterface(previousTrackedObject, paramId) && !isIFlowTechnicalNameNoAction) {
            payload = partnerDirectoryParametersServiceFacade.updateInterfaceDeterminationParamPayloadByLandscapeRule(
                landscape,
                payload,
                previousTrackedObject.getDeserializedAdditionalData().getEmbeddedInterfaceDeterminationUrls()
            );
        }
        return payload;
    }

    /**
     * For an inbound conversion endpoint param id, unless the iFlow rule is NO_ACTION, the stored
     * URL is replaced by the target URL path from the landscape's naming rules. Any other param id
     * keeps the decompressed bytes unchanged.
     */
    private byte[] retrieveStringParameterPayloadUsingParamIdCriteria(String paramId, BlobStoreEntry blobStoreEntry, Landscape landscape) {
        byte[] payload;
        ParameterMappingRule parameterMappingRule = landscape.getDeserializedAdditionalData()
            .getCommonObjectNameMappingRules()
            .getObjectTypeToTechnicalNameMappingRuleMap()
            .get(TrackedObjectType.CPI_IFLOW);
        boolean isIFlowTechnicalNameNoAction = parameterMappingRule != null && parameterMappingRule.getRuleType() == RuleType.NO_ACTION;

        if (PartnerDirectoryUtils.identifyInboundConversionEndpointUsingParamId(paramId) && !isIFlowTechnicalNameNoAction) {
            String targetInboundConversionEndpointUrl = landscape.getDeserializedAdditionalData()
                .getCommonObjectNameMappingRules()
                .getTargetUrlPath(new String(blobStoreEntry.getDecompressedPayload()), null);
            // The new URL is returned as UTF-8 bytes.
            payload = targetInboundConversionEndpointUrl.getBytes(StandardCharsets.UTF_8);
        } else {
            payload = blobStoreEntry.getDecompressedPayload();
        }
        return payload;
    }
}

/*
 * Runs the post-processing phase of a migration process, tied to one process id. Three entry
 * points build a CPI synchronization request for a full migration, an operation-mapping migration
 * or a B2B operation-mapping migration, and set the stored process context's stage. Each request
 * carries a MigrationPostProcessingData payload in its finished-event headers and a filter naming
 * the package, the iflows and any extra tracked objects. When the finished event arrives, the
 * payload is read back and handed to steps that do three things: update iflow or iflow-chain
 * metadata and test configurations, record or refresh a B2B migration item, and link iflow
 * resources to shared resources. The process contexts held by the migration process manager are
 * the only shared state; the prepare step must run before synchronization, and the post-processing
 * steps need the payload it stored.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.execution;

import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.sharedresource.CreateOrAddSharedResourceToIFlowRequest;
import com.garravan.irt.common.dto.synchronization.CpiTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.dto.synchronization.SynchronizationFinishedEvent;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.CpiObjectServiceFacade;
import com.garravan.irt.common.facade.IFlowChainServiceFacade;
import com.garravan.irt.common.facade.IntegrationObjectServiceFacade;
import com.garravan.irt.common.facade.SharedResourceManagementServiceFacade;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.CpiObjectShortInfo;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.pitocpimigration.B2BMigrationItem;
import com.garravan.irt.common.model.devops.pitocpimigration.B2BMigrationRequestData;
import com.garravan.irt.common.model.devops.pitocpimigration.CpiResource;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.MigrationVendor;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.RunStepsSelectionStrategy;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.B2BMigrationItemDao;
import com.garravan.irt.dao.daowrapper.CpiIntegrationObjectDataDao;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationOptions;
import com.garravan.irt.devops.pitocpimigration.dto.ProfileType;
import com.garravan.irt.devops.pitocpimigration.dto.request.B2BMigrationPostProcessingData;
import com.garravan.irt.devops.pitocpimigration.dto.request.MigrationPostProcessingData;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.MigrationCheckRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.MigrationRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.OperationMappingMigrationCheckRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.OperationMappingMigrationRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationProcessAbstractContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationProcessContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.MigrationProcessStage;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.domain.OperationMappingMigrationProcessContext;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.process.MigrationProcessManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.camel.ExchangePattern;
import org.apache.camel.Header;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class MigrationPostProcessingService {

    /**
     * Used together with the next field to insert a newly built iflow chain or update an existing
     * one; the CPI data row is always written before the integration object row.
     */
    private final IntegrationObjectDao integrationObjectDao;
    private final CpiIntegrationObjectDataDao cpiIntegrationObjectDataDao;

    /**
     * Persists test configurations through
     * saveTestConfigurationAndUpdateIntegrationObjectIfNecessary, for single iflows and for iflow
     * chains alike.
     */
    private final IntegrationObjectServiceFacade integrationObjectServiceFacade;

    /**
     * Loads the source PI integration object by id and finds iflow and B2B scenario objects by
     * criteria.
     */
    private final IntegrationObjectSearchService integrationObjectSearchService;

    /**
     * Reads the operation mapping by id and runs criteria searches for iflow tracked objects and
     * shared resources.
     */
    private final TrackedObjectDao trackedObjectDao;

    /**
     * Finds B2B migration items by operation mapping group and agent, and inserts or updates them.
     */
    private final B2BMigrationItemDao b2bMigrationItemDao;

    /**
     * Finds an agreement by displayed name, an agreement's first-level children and the whole
     * child tree of an iflow.
     */
    private final TrackedObjectSearchService trackedObjectSearchService;

    /**
     * Fills shared-resource information into an iflow's child objects before they are matched to
     * shared resources.
     */
    private final CpiObjectServiceFacade cpiObjectServiceFacade;

    /**
     * Changes the source PI tracked object id stored on an existing shared resource group.
     */
    private final SharedResourceManagementServiceFacade sharedResourceManagementServiceFacade;

    /**
     * Finds or builds the iflow chain integration object used by the PIPELINE_ALL profile.
     */
    private final IFlowChainServiceFacade iflowChainServiceFacade;

    /**
     * Holds the process contexts keyed by process id. The returned contexts are used without a
     * null check, so a context must already be registered for the id each method receives.
     */
    private final MigrationProcessManager migrationProcessManager;

    /**
     * Camel producer used to call the shared-resource route and wait for it.
     */
    private final ProducerTemplate producerTemplate;

    /**
     * Entry point for a full PI migration. It marks the context as POST_SYNCHRONIZATION and
     * gathers the request, check request and per-iflow conversion results. It then delegates to
     * preparePostSynchronizationRequest with the PI object id, name prefixes, options, user and
     * migration time. Because the PI object id is passed on,
     * postProcessIFlowIntegrationObjectAfterMigration does its full work for this kind of process
     * later.
     */
    public CttSynchronizationRequest preparePostSynchronizationRequestForMigrationProcessContext(@Header("processId") String processId) {
        log.debug("#preparePostSynchronizationRequestForMigrationProcessContext: processId = {}", processId);

        MigrationProcessContext migrationProcessContext = migrationProcessManager.getMigrationProcessContext(processId);
        // The stage is changed on the stored context itself, so anyone reading the context by
        // process id sees POST_SYNCHRONIZATION from here on.
        migrationProcessContext.setStage(MigrationProcessStage.POST_SYNCHRONIZATION);

        MigrationRequest migrationRequest = migrationProcessContext.getMigrationRequest();
        MigrationCheckRequest migrationCheckRequest = migrationProcessContext.getMigrationCheckRequest();

        // Each conversion result yields one IFlowData with five values: the iflow technical name,
        // the profile type from that iflow's own options, the PI receiver info to element id map,
        // and the two scheduler-related ids. List order follows getIflowMigrationResults.
        List<MigrationPostProcessingData.IFlowData> iflowDataList = migrationProcessContext
            .getIflowMigrationResults()
            .stream()
            .map(iFlowMigrationResult -> new MigrationPostProcessingData.IFlowData(
                    iFlowMigrationResult.getIflowMigrationData().getIflowTechnicalName(),
                    iFlowMigrationResult.getIflowMigrationData().getMigrationOptions().getProfileType(),
                    iFlowMigrationResult.getGraphToBpmnConversionResult().getPiReceiverInfoToIFlowElementId(),
                    iFlowMigrationResult.getGraphToBpmnConversionResult().getMessageFlowIdOfRequestReplyRelatedToScheduler(),
                    iFlowMigrationResult.getGraphToBpmnConversionResult().getIflowElementIdAfterRequestReplyRelatedToScheduler()
            ))
            .collect(Collectors.toList());

        // The LinkedHashSet keeps CLOUD_INTEGRATION first. PARTNER_DIRECTORY is added only when
        // the check request's profile is PIPELINE_ALL; for example, a PIPELINE_INBOUND profile
        // synchronizes only CLOUD_INTEGRATION.
        Set<RegistryType> registryTypes = new LinkedHashSet<>();
        registryTypes.add(RegistryType.CLOUD_INTEGRATION);
        if (ProfileType.PIPELINE_ALL.equals(migrationCheckRequest.getMigrationOptions().getProfileType())) {
            registryTypes.add(RegistryType.PARTNER_DIRECTORY);
        }
        // Extra tracked object names per type, gathered during migration;
        // preparePostSynchronizationRequest adds each of them to the synchronization filter next
        // to the package and iflows.
        Map<TrackedObjectType, List<String>> typeToPartnerDirectoryObjectsForSynchronization = migrationProcessContext.getTypeToPartnerDirectoryObjectsForSynchronization();

        // The B2B payload is null here, so postProcessB2BMigrationItemsAfterMigration returns at
        // once for this process.
        return preparePostSynchronizationRequest(
                processId,
                migrationProcessContext.getPiIntegrationObjectId(),
                migrationCheckRequest.getIflowTechnicalNamePrefix(),
                migrationCheckRequest.getIflowDisplayedNamePrefix(),
                migrationCheckRequest.getMigrationOptions(),
                migrationRequest.getCpiAgentId(),
                migrationRequest.getPackageName(),
                iflowDataList,
                migrationProcessContext.getCpiResources(),
                registryTypes,
                typeToPartnerDirectoryObjectsForSynchronization,
                migrationRequest.getCurrentUserName(),
                migrationProcessContext.getMigratedAt(),
                null
        );
    }

    /**
     * Entry point for an operation mapping migration into an existing iflow, taken from the
     * context's iflow tracked object. That object's name is used as both prefixes, and its agent
     * and package technical name are used too. The PI object id, options, user and date are all
     * null. As a result, the later iflow post-processing only logs progress, and the B2B step
     * returns immediately.
     */
    public CttSynchronizationRequest preparePostSynchronizationRequestForOperationMappingMigrationProcessContext(@Header("processId") String processId) {
        log.debug("#preparePostSynchronizationRequestForOperationMappingMigrationProcessContext: processId = {}", processId);

        OperationMappingMigrationProcessContext operationMappingMigrationProcessContext = migrationProcessManager.
                getOperationMappingMigrationProcessContext(processId);
        operationMappingMigrationProcessContext.setStage(MigrationProcessStage.POST_SYNCHRONIZATION);

        TrackedObject iflowTrackedObject = operationMappingMigrationProcessContext.getIflowTrackedObject();

        return preparePostSynchronizationRequest(
                processId,
                null,
                iflowTrackedObject.getName(),
                iflowTrackedObject.getDisplayedName(),
                null,
                iflowTrackedObject.getAgentId(),
                iflowTrackedObject.getDeserializedAdditionalData().getPackageTechnicalName(),
                Collections.singletonList(new MigrationPostProcessingData.IFlowData(iflowTrackedObject.getName())),
                operationMappingMigrationProcessContext.getCpiResources(),
                Set.of(RegistryType.CLOUD_INTEGRATION),
                new EnumMap<>(TrackedObjectType.class),
                null,
                null,
                null
        );
    }

    /**
     * Entry point for a B2B operation mapping migration. It builds a
     * B2BMigrationPostProcessingData from the mapping id, agent, iflow name, ProcessDirect URL,
     * agreement name, scenario name and request data. That payload is what later lets
     * postProcessB2BMigrationItemsAfterMigration record a migration item. The iflow name serves as
     * both prefixes, CLOUD_TPM is synchronized besides CLOUD_INTEGRATION, and migratedAt is the
     * time of this call.
     */
    public CttSynchronizationRequest preparePostSynchronizationRequestForB2BMigrationProcessContext(@Header("processId") String processId) {
        log.debug("#preparePostSynchronizationRequestForB2BMigrationProcessContext: processId = {}", processId);

        OperationMappingMigrationProcessContext operationMappingMigrationProcessContext = migrationProcessManager.
                getOperationMappingMigrationProcessContext(processId);
        operationMappingMigrationProcessContext.setStage(MigrationProcessStage.POST_SYNCHRONIZATION);

        OperationMappingMigrationRequest operationMappingMigrationRequest = operationMappingMigrationProcessContext.getOperationMappingMigrationRequest();
        OperationMappingMigrationCheckRequest operationMappingMigrationCheckRequest = operationMappingMigrationProcessContext.getOperationMappingMigrationCheckRequest();
        B2BMigrationRequestData b2bMigrationRequestData = operationMappingMigrationCheckRequest.getB2bMigrationRequestData();

        String iflowName = operationMappingMigrationRequest.getIflowName();
        B2BMigrationPostProcessingData b2bMigrationPostProcessingData = new B2BMigrationPostProcessingData(
                operationMappingMigrationCheckRequest.getOperationMappingId(),
                operationMappingMigrationRequest.getCpiAgentId(),
                operationMappingMigrationRequest.getIflowName(),
                operationMappingMigrationRequest.getIflowProcessDirectUrl(),
                operationMappingMigrationRequest.getAgreementName(),
                operationMappingMigrationRequest.getB2bScenarioName(),
                b2bMigrationRequestData
        );

        // With generic mapping the list is empty. The filter then holds only the package, and
        // postProcessSharedResources has no iflow to visit for this process. Otherwise the single
        // named iflow is used.
        List<MigrationPostProcessingData.IFlowData> iFlowData = b2bMigrationRequestData.isUseGenericMapping()
                ? Collections.emptyList()
                : Collections.singletonList(new MigrationPostProcessingData.IFlowData(iflowName));

        return preparePostSynchronizationRequest(
                processId,
                null,
                iflowName,
                iflowName,
                null,
                operationMappingMigrationRequest.getCpiAgentId(),
                operationMappingMigrationRequest.getPackageTechnicalName(),
                iFlowData,
                operationMappingMigrationProcessContext.getCpiResources(),
                Set.of(RegistryType.CLOUD_INTEGRATION, RegistryType.CLOUD_TPM),
                new EnumMap<>(TrackedObjectType.class),
                operationMappingMigrationRequest.getCurrentUserName(),
                new Date(),
                b2bMigrationPostProcessingData
        );
    }

    /**
     * Shared builder for all three entry points. It creates a CPI synchronization request limited
     * to the given registries and agent. It stores a destination and the whole post-processing
     * payload in the finished-event headers, so the data travels through the asynchronous
     * synchronization and comes back with the finished event. The tracked object filter names the
     * package, each iflow in the list and every name in the type map. Null prefixes, options,
     * user, date or B2B data are copied into the payload unchanged.
     */
    private CttSynchronizationRequest preparePostSynchronizationRequest(
            String processId,
            String piIntegrationObjectId,
            String iflowTechnicalNamePrefix,
            String iflowDisplayedNamePrefix,
            MigrationOptions migrationOptions,
            String cpiAgentId,
            String packageTechnicalName,
            List<MigrationPostProcessingData.IFlowData> iflowDataList,
            List<CpiResource> cpiResources,
            Set<RegistryType> registryTypes,
            Map<TrackedObjectType, List<String>> trackedObjectTypeToTrackedObjectNamesFilter,
            String migratedBy,
            Date migratedAt,
            B2BMigrationPostProcessingData b2bMigrationPostProcessingData
    ) {
        CttSynchronizationRequest synchronizationRequest = CttSynchronizationRequest.createCpiRequestByRegistryFilter(registryTypes);
        synchronizationRequest.setAgentId(cpiAgentId);
        // The destination header names a SEDA endpoint. With purgeWhenStopping=true, Camel drops
        // messages still queued there when the consumer stops instead of processing them.
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(
                SynchronizationFinishedEvent.EventHeader.DESTINATION.name(),
                "seda:migrationPostProcessing?purgeWhenStopping=true"
        );

        MigrationPostProcessingData migrationPostProcessingData = new MigrationPostProcessingData(
                processId,
                piIntegrationObjectId,
                cpiAgentId,
                iflowDataList,
                cpiResources,
                iflowTechnicalNamePrefix,
                iflowDisplayedNamePrefix,
                migrationOptions,
                migratedBy,
                migratedAt,
                b2bMigrationPostProcessingData
        );

        // The payload is stored under the enum constant's name.
        // fetchMigrationPostProcessingDataFromSynchronizationEvent reads it back with the same
        // key, so both sides must keep using MIGRATION_POST_PROCESSING_DATA.
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(
                SynchronizationFinishedEvent.EventHeader.MIGRATION_POST_PROCESSING_DATA.name(),
                migrationPostProcessingData
        );

        // Example: package "P1", iflows "IF_A" and "IF_B" and an empty type map give a filter with
        // P1 as PACKAGE and both iflows as CPI_IFLOW.
        CpiTrackedObjectsSynchronizationFilter cpiTrackedObjectsSynchronizationFilterForPrevSystem = new CpiTrackedObjectsSynchronizationFilter();
        cpiTrackedObjectsSynchronizationFilterForPrevSystem.addTrackedObjectName(
                packageTechnicalName,
                TrackedObjectType.PACKAGE
        );
        for (MigrationPostProcessingData.IFlowData iFlowData : iflowDataList) {
            cpiTrackedObjectsSynchronizationFilterForPrevSystem.addTrackedObjectName(
                    iFlowData.getIflowTechnicalName(),
                    TrackedObjectType.CPI_IFLOW
            );
        }

        // Each name is registered under its map key. A type mapped to an empty list adds nothing.
        for (Map.Entry<TrackedObjectType, List<String>> entry : trackedObjectTypeToTrackedObjectNamesFilter.entrySet()) {
            for (String trackedObjectName : entry.getValue()) {
                cpiTrackedObjectsSynchronizationFilterForPrevSystem.addTrackedObjectName(
                        trackedObjectName,
                        entry.getKey()
                );
            }
        }

        synchronizationRequest.setTrackedObjectsSynchronizationFilter(cpiTrackedObjectsSynchronizationFilterForPrevSystem);

        return synchronizationRequest;
    }

    /**
     * Reverses the header storage done in preparePostSynchronizationRequest by reading the same
     * key and casting the value. A value of another type stored under that key would raise
     * ClassCastException here.
     */
    public MigrationPostProcessingData fetchMigrationPostProcessingDataFromSynchronizationEvent(
            @Body SynchronizationFinishedEvent synchronizationFinishedEvent
    ) {
        log.debug("#fetchMigrationPostProcessingDataFromSynchronizationEvent(SynchronizationFinishedEvent synchronizationFinishedEvent): {}", synchronizationFinishedEvent);

        return (MigrationPostProcessingData) synchronizationFinishedEvent.getEventHeaders().get(SynchronizationFinishedEvent.EventHeader.MIGRATION_POST_PROCESSING_DATA.name());
    }

    @Transactional
    public void postProcessIFlowIntegrationObjectAfterMigration(
            @Body MigrationPostProcessingData migrationPostProcessingData,
            @Header("organizationId") String organizationId
    ) {
        log.debug("#postProcessIFlowIntegrationObjectAfterMigration(MigrationPostProcessingData migrationPostProcessingData, String organizationId): {}, {}",
                migrationPostProcessingData, organizationId);
        // batchMode is always false in this method and is passed unchanged to every lookup and DAO
        // call below.
        boolean batchMode = false;


        // The abstract context covers both full and operation mapping processes. Here the stage is
        // set by its name string, not with the enum setter used in the prepare methods.
        MigrationProcessAbstractContext migrationProcessAbstractContext = migrationProcessManager.getMigrationProcessAbstractContext(
                migrationPostProcessingData.getProcessId()
        );
        migrationProcessAbstractContext.setStage(MigrationProcessStage.MIGRATION_POST_PROCESSING.name());

        List<MigrationPostProcessingData.IFlowData> iflowDataList = migrationPostProcessingData.getIflowDataList();

        // A B2B-mode operation mapping process logs a fixed message. Every other process logs a
        // message chosen by how many iflows were synchronized.
        if (migrationProcessAbstractContext instanceof OperationMappingMigrationProcessContext operationMappingMigrationProcessContext
                && operationMappingMigrationProcessContext.getOperationMappingMigrationCheckRequest().isB2bMode()) {
            migrationProcessAbstractContext.logProgress("Objects are synchronized in the Contoso tool");
        } else {
            migrationProcessAbstractContext.logProgress(getSynchronizationMessage(iflowDataList));
        }

        // Only the full-migration entry point passes a PI object id; both operation-mapping paths
        // pass null and stop here. migrationOptions is read only after this check, because those
        // paths also pass null options.
        if (migrationPostProcessingData.getPiIntegrationObjectId() == null) {
            return;
        }
        MigrationOptions migrationOptions = migrationPostProcessingData.getMigrationOptions();

        // Source PI object. When it has a test configuration, that configuration's order
        // expressions are copied into each iflow's or the chain's test configuration.
        IntegrationObject proIntegrationObject = integrationObjectSearchService.getIntegrationObjectById(
                migrationPostProcessingData.getPiIntegrationObjectId(),
                organizationId,
                false
        );

        // These accumulators feed the iflow chain and are used only when the profile is
        // PIPELINE_ALL.
        CpiObjectShortInfo senderIFlow = null;
        MigrationPostProcessingData.IFlowData senderIflowData = null;
        List<CpiObjectShortInfo> chainedIFlows = new ArrayList<>();
        Map<String, Map<String, String>> iflowTechnicalNameToPiReceiverInfoToMessageFlowId = new HashMap<>();
        for (MigrationPostProcessingData.IFlowData iFlowData : migrationPostProcessingData.getIflowDataList()) {
            // Throws ApplicationException unless exactly one non-deleted iflow matches name and
            // agent, which aborts the rest of the post-processing.
            IntegrationObject iflowIntegrationObject = findIflowIntegrationObjectByName(
                    iFlowData.getIflowTechnicalName(),
                    migrationPostProcessingData.getCpiAgentId(),
                    organizationId,
                    batchMode
            );
            // A PIPELINE_INBOUND iflow becomes the chain's sender; if several carry that profile,
            // the last one in the list wins. PIPELINE_OUTBOUND and PIPELINE_INBOUND_CONVERSION
            // iflows are appended to chainedIFlows in list order. Iflows of any other profile
            // type, or with none, join neither group but still enter the receiver map.
            if (ProfileType.PIPELINE_INBOUND.equals(iFlowData.getProfileType())) {
                senderIflowData = iFlowData;
                senderIFlow = new CpiObjectShortInfo(iflowIntegrationObject);
            } else if (ProfileType.PIPELINE_OUTBOUND.equals(iFlowData.getProfileType()) ||
                    ProfileType.PIPELINE_INBOUND_CONVERSION.equals(iFlowData.getProfileType())) {
                chainedIFlows.add(
                        new CpiObjectShortInfo(iflowIntegrationObject)
                );
            }

            // Keyed by technical name, so a repeated name replaces the earlier entry.
            iflowTechnicalNameToPiReceiverInfoToMessageFlowId.put(
                    iFlowData.getIflowTechnicalName(),
                    iFlowData.getPiReceiverInfoToIFlowElementId()
            );

            // For profiles other than PIPELINE_ALL, metadata and test configuration are written
            // per iflow. For PIPELINE_ALL, the same kind of data goes onto the chain after the
            // loop instead.
            if (!ProfileType.PIPELINE_ALL.equals(migrationOptions.getProfileType())) {
                updateCpiIntegrationObjectDataForNotPipelineAllProfile(
                        iflowIntegrationObject,
                        migrationPostProcessingData,
                        iFlowData,
                        batchMode
                );
                updateTestConfigurationForNotPipelineAllProfile(proIntegrationObject, iflowIntegrationObject, iFlowData, batchMode);
            }
        }

        // Example: prefix "ABC", sender "S1" and interface "SI_Order" give "ABC_S1_SI_Order_chain"
        // and "ABC S1 SI_Order chain". String.format writes a null part as the text "null".
        if (ProfileType.PIPELINE_ALL.equals(migrationOptions.getProfileType())) {
            String iflowChainTechnicalName = String.format(
                    "%s_%s_%s_chain",
                    migrationPostProcessingData.getIflowTechnicalNamePrefix(),
                    migrationOptions.getSenderName(),
                    migrationOptions.getSenderInterface()
            );

            String iflowChainDisplayedName = String.format(
                    "%s %s %s chain",
                    migrationPostProcessingData.getIflowDisplayedNamePrefix(),
                    migrationOptions.getSenderName(),
                    migrationOptions.getSenderInterface()
            );

            // Get-or-create: an existing chain with this technical name and agent is reused, so a
            // repeated migration updates the same chain.
            IntegrationObject iflowChainIntegrationObject = iflowChainServiceFacade.getIflowChainIntegrationObject(
                    iflowChainTechnicalName,
                    migrationPostProcessingData.getCpiAgentId(),
                    organizationId,
                    batchMode
            );
            // A new chain is filled with migration data and then persisted, CPI data first and
            // integration object second.
            if (iflowChainIntegrationObject == null) {
                iflowChainIntegrationObject = iflowChainServiceFacade.buildIflowChain(
                        iflowChainTechnicalName,
                        iflowChainDisplayedName,
                        null,
                        migrationPostProcessingData.getMigratedBy(),
                        migrationPostProcessingData.getCpiAgentId(),
                        organizationId
                );
                enrichIflowChainObjectData(
                        iflowChainIntegrationObject.getCpiIntegrationObjectData(),
                        migrationPostProcessingData,
                        iflowTechnicalNameToPiReceiverInfoToMessageFlowId,
                        senderIflowData,
                        senderIFlow,
                        chainedIFlows
                );
                cpiIntegrationObjectDataDao.insert(
                        iflowChainIntegrationObject.getCpiIntegrationObjectData(),
                        batchMode
                );
                integrationObjectDao.insert(
                        iflowChainIntegrationObject,
                        batchMode
                );
            } else {
                // An existing chain is updated in place with a new modification date, user and
                // migration data.
                updateIflowChain(
                        iflowChainIntegrationObject,
                        migrationPostProcessingData,
                        iflowTechnicalNameToPiReceiverInfoToMessageFlowId,
                        senderIflowData,
                        senderIFlow,
                        chainedIFlows,
                        batchMode
                );
            }

            // Runs for new and existing chains alike, so the chain's run steps always match the
            // iflows of this run.
            updateTestConfigurationForPipelineAllProfile(
                    proIntegrationObject,
                    iflowChainIntegrationObject,
                    iflowTechnicalNameToPiReceiverInfoToMessageFlowId,
                    batchMode
            );
        }
    }

    /**
     * Records the result of a B2B operation mapping migration as a B2BMigrationItem. It resolves
     * the operation mapping, the target iflow and, when names are given, the agreement and the B2B
     * scenario. It then reuses an item with the same mapping group, agent, iflow and scenario, or
     * creates a new one. The mutable fields and additional data are refreshed on every run, the
     * item is updated or inserted, and its id is stored on the process context.
     */
    @Transactional
    public void postProcessB2BMigrationItemsAfterMigration(
            @Body MigrationPostProcessingData migrationPostProcessingData,
            @Header("organizationId") String organizationId
    ) {
        log.debug("#postProcessB2BMigrationItemsAfterMigration(MigrationPostProcessingData migrationPostProcessingData, String organizationId): {}, {}", migrationPostProcessingData, organizationId);
        boolean batchMode = false;

        B2BMigrationPostProcessingData b2bMigrationPostProcessingData = migrationPostProcessingData.getB2bMigrationPostProcessingData();
        // Only the B2B entry point builds this payload; full migrations and plain operation
        // mapping migrations pass null and stop here.
        if (b2bMigrationPostProcessingData == null) {
            return;
        }

        // The context supplies the check request's CPI resources for the item's additional data
        // and receives the item id at the end.
        OperationMappingMigrationProcessContext operationMappingMigrationProcessContext = migrationProcessManager.getOperationMappingMigrationProcessContext(
                migrationPostProcessingData.getProcessId()
        );
        OperationMappingMigrationCheckRequest operationMappingMigrationCheckRequest = operationMappingMigrationProcessContext.getOperationMappingMigrationCheckRequest();

        // The mapping's group id is stored on new items and used to find existing ones.
        TrackedObject operationMappingTrackedObject = trackedObjectDao.getById(
                b2bMigrationPostProcessingData.getOperationMappingId(),
                batchMode
        );

        // Resolved by agent, iflow name and type IFLOW. Its id is part of the match key for
        // existing items.
        IntegrationObject cpiIflowIntegrationObject = getCpiIflowIntegrationObject(b2bMigrationPostProcessingData, organizationId, batchMode);

        // Both stay null when no agreement name is given. A scenario is resolved only inside the
        // agreement branch, so a scenario name without an agreement is ignored.
        String agreementGroupId = null;
        String b2bScenarioIntegrationObjectId = null;
        if (b2bMigrationPostProcessingData.getAgreementName() != null) {
            // The latest version of the agreement with this displayed name and agent. The result
            // is used without a null check, so the agreement must exist.
            TrackedObject agreementTrackedObject = trackedObjectSearchService.getLastVersionOfObjectByDisplayedNameTypeAndAgentId(
                    b2bMigrationPostProcessingData.getAgreementName(),
                    TrackedObjectType.CLOUD_AGREEMENT,
                    b2bMigrationPostProcessingData.getCpiAgentId(),
                    organizationId,
                    false,
                    batchMode
            );
            agreementGroupId = agreementTrackedObject.getGroupId();

            if (b2bMigrationPostProcessingData.getB2bScenarioName() != null) {
                // Scenarios are searched only among the agreement's direct children.
                List<TrackedObject> agreementChildren = trackedObjectSearchService.getChildObjects1stLevel(
                        agreementTrackedObject.getAgentId(),
                        agreementTrackedObject.getId(),
                        organizationId,
                        batchMode
                );

                for (TrackedObject agreementChild : agreementChildren) {
                    // The match uses the child's displayed name, but the integration object is
                    // then looked up by the child's technical name. The loop does not stop at the
                    // first hit, so if several children match, the last one's id is kept.
                    if (agreementChild.getObjectType() == TrackedObjectType.CLOUD_B2B_SCENARIO && agreementChild.getDisplayedName().equals(b2bMigrationPostProcessingData.getB2bScenarioName())) {
                        IntegrationObject b2bScenarioIntegrationObject = getB2bScenarioIntegrationObject(
                                b2bMigrationPostProcessingData.getCpiAgentId(),
                                agreementChild.getName(),
                                organizationId,
                                batchMode
                        );
                        b2bScenarioIntegrationObjectId = b2bScenarioIntegrationObject.getId();
                    }
                }
            }
        }

        // Objects.equals in the lookup lets a null scenario id match an item stored without a
        // scenario.
        B2BMigrationItem existingB2BMigrationItem = lookupExistingB2BMigrationItemsWithSameParameters(
                operationMappingTrackedObject,
                b2bMigrationPostProcessingData,
                cpiIflowIntegrationObject,
                b2bScenarioIntegrationObjectId
        );

        boolean existingB2bMigrationItemIsFound = existingB2BMigrationItem != null;

        B2BMigrationItem b2bMigrationItem = existingB2bMigrationItemIsFound ? existingB2BMigrationItem : new B2BMigrationItem();

        // Identity fields are set only on a new item. A found item already matches on mapping
        // group, agent, iflow and scenario, so those fields are left as they are.
        if (!existingB2bMigrationItemIsFound) {
            b2bMigrationItem.setOrganizationId(organizationId);
            b2bMigrationItem.setOperationMappingGroupId(operationMappingTrackedObject.getGroupId());
            b2bMigrationItem.setCpiAgentId(b2bMigrationPostProcessingData.getCpiAgentId());
            b2bMigrationItem.setCpiIflowIntegrationObjectId(cpiIflowIntegrationObject.getId());
            b2bMigrationItem.setAgreementGroupId(agreementGroupId);
            b2bMigrationItem.setB2bScenarioIntegrationObjectId(b2bScenarioIntegrationObjectId);
        }

        // These fields are overwritten on every run, for new and existing items alike.
        b2bMigrationItem.setIflowProcessDirectUrl(b2bMigrationPostProcessingData.getIflowProcessDirectUrl());
        b2bMigrationItem.setUseGenericMapping(b2bMigrationPostProcessingData.getB2bMigrationRequestData().isUseGenericMapping());
        b2bMigrationItem.setCreateGenericMapping(b2bMigrationPostProcessingData.getB2bMigrationRequestData().isCreateGenericMapping());
        b2bMigrationItem.setMigratedBy(migrationPostProcessingData.getMigratedBy());
        b2bMigrationItem.setMigratedAt(migrationPostProcessingData.getMigratedAt());

        // The setters change the deserialized additional data; serializeAdditionalData is called
        // after them and before the item is saved.
        b2bMigrationItem.getDeserializedAdditionalData().setB2bMigrationRequestData(b2bMigrationPostProcessingData.getB2bMigrationRequestData());
        b2bMigrationItem.getDeserializedAdditionalData().setCpiResources(operationMappingMigrationCheckRequest.getCpiResources());
        b2bMigrationItem.serializeAdditionalData();

        if (existingB2bMigrationItemIsFound) {
            // Update for a reused item, insert for a new one, chosen by the flag computed above.
            b2bMigrationItemDao.update(b2bMigrationItem);
        } else {
            b2bMigrationItemDao.insert(b2bMigrationItem);
        }

        // Stores the item's id after saving, for later reads of the process context.
        operationMappingMigrationProcessContext.setB2bMigrationItemId(b2bMigrationItem.getId());
    }

    public void postProcessSharedResources(
            @Body MigrationPostProcessingData migrationPostProcessingData,
            @Header("organizationId") String organizationId
    ) {
        log.debug("#postProcessSharedResources(MigrationPostProcessingData migrationPostProcessingData): {}", migrationPostProcessingData);
        boolean batchMode = false;

        // Keyed by resource name and type; when two resources share a key, the later one wins.
        Map<CpiResource.Key, CpiResource> cpiResourceMap = new HashMap<>();
        for (CpiResource cpiResource : migrationPostProcessingData.getCpiResources()) {
            cpiResourceMap.put(cpiResource.getKey(), cpiResource);
        }
        for (MigrationPostProcessingData.IFlowData iFlowData : migrationPostProcessingData.getIflowDataList()) {
            // Throws ApplicationException unless exactly one latest, non-deleted iflow tracked
            // object matches name and agent.
            TrackedObject iflowTrackedObject = searchIFlowTrackedObject(
                    iFlowData.getIflowTechnicalName(),
                    migrationPostProcessingData.getCpiAgentId(),
                    organizationId,
                    batchMode
            );
            // Loads the whole child tree and sets it on the tracked object, starting from a new
            // empty set.
            iflowTrackedObject.setChildObjects(
                    trackedObjectSearchService.getAllChildObjects(
                            iflowTrackedObject.getId(),
                            new HashSet<>(),
                            organizationId,
                            batchMode
                    )
            );

            // Must run before the loop, which reads each child's shared resource id set here.
            cpiObjectServiceFacade.fillSharedResourceInformationForIFlowResources(iflowTrackedObject, organizationId);

            for (TrackedObject childObject : iflowTrackedObject.getChildObjects()) {
                // Only iflow resource types are handled; every other child object is skipped.
                if (!TrackedObjectType.getCpiIFlowResourceTypes().contains(childObject.getObjectType())) {
                    continue;
                }
                // Removes everything up to and including the first slash. For example,
                // "script/a.groovy" becomes "a.groovy", and a name with no slash is left as it is.
                String resourceName = childObject.getName().replaceAll("[^/]*/(.*)", "$1");
                // Searches latest, non-deleted objects of the matching shared type with the
                // stripped name on the same agent.
                List<TrackedObject> sharedResources = searchSharedResources(
                        migrationPostProcessingData,
                        resourceName,
                        TrackedObject.getSharedObjectType(childObject.getObjectType()),
                        organizationId,
                        batchMode
                );

                // The lookup key uses the child's own resource type, not the shared type used in
                // the search above.
                CpiResource cpiResource = cpiResourceMap.get(new CpiResource.Key(resourceName, childObject.getObjectType()));
                if (cpiResource == null) {
                    // A resource missing from the payload is logged and skipped, so the remaining
                    // resources are still processed.
                    log.error("Can't find cpiResource for {}", resourceName);
                    continue;
                }

                // Resources meant to stay local to the iflow are never linked to a shared
                // resource.
                if (CpiResource.Mode.CREATE_AS_LOCAL_OBJECT.equals(cpiResource.getMode())) {
                    continue;
                }

                // The source PI object is optional. A null id is passed on unchanged and also
                // skips the source update further down.
                String sourcePiTrackedObjectId = cpiResource.getSourcePiObject() != null ? cpiResource.getSourcePiObject().getId() : null;

                // Fields common to the create and link cases: no shared prefix, no automatic
                // extension, and the iflow and child ids.
                CreateOrAddSharedResourceToIFlowRequest createOrAddSharedResourceToIFlowRequest = new CreateOrAddSharedResourceToIFlowRequest();
                createOrAddSharedResourceToIFlowRequest.setUseSharedPrefix(false);
                createOrAddSharedResourceToIFlowRequest.setDefineExtensionAutomatically(false);
                createOrAddSharedResourceToIFlowRequest.setIntegrationFlowId(iflowTrackedObject.getId());
                createOrAddSharedResourceToIFlowRequest.setResourceId(childObject.getId());
                createOrAddSharedResourceToIFlowRequest.setSourcePiTrackedObjectId(sourcePiTrackedObjectId);

                // When no shared resource has this name, a new one is created under the stripped
                // resource name.
                if (CollectionUtils.isEmpty(sharedResources)) {
                    createOrAddSharedResourceToIFlowRequest.setNewResourceName(resourceName);
                    createOrAddSharedResourceToIFlowRequest.setCreateNewResource(true);

                    createOrAddSharedResource(
                            createOrAddSharedResourceToIFlowRequest,
                            migrationPostProcessingData.getCpiAgentId(),
                            organizationId
                    );

                } else {
                    // Only the first search result is used when several match.
                    TrackedObject sharedResource = sharedResources.get(0);

                    // The child is linked only if it has no shared resource yet. The shared
                    // resource is synchronized from the iflow copy only in
                    // OVERWRITE_SHARED_ARTIFACT mode.
                    if (childObject.getSharedResourceId() == null) {
                        createOrAddSharedResourceToIFlowRequest.setSharedResourceId(sharedResource.getId());
                        createOrAddSharedResourceToIFlowRequest.setAddToExistedResource(true);
                        createOrAddSharedResourceToIFlowRequest.setSynchronizeSharedResource(CpiResource.Mode.OVERWRITE_SHARED_ARTIFACT.equals(cpiResource.getMode()));

                        createOrAddSharedResource(
                                createOrAddSharedResourceToIFlowRequest,
                                migrationPostProcessingData.getCpiAgentId(),
                                organizationId
                        );
                    }

                    // Runs whether or not the child was just linked, so a resource that is already
                    // linked still gets its source PI id refreshed in these two modes.
                    if ((CpiResource.Mode.OVERWRITE_SHARED_ARTIFACT.equals(cpiResource.getMode()) || CpiResource.Mode.MAP_FUNCTIONS_INDIVIDUALLY.equals(cpiResource.getMode())) &&
                            StringUtils.isNotEmpty(sourcePiTrackedObjectId)) {
                        sharedResourceManagementServiceFacade.updateSourcePiTrackedObjectIdOfSharedResource(
                                sharedResource.getGroupId(),
                                sourcePiTrackedObjectId,
                                organizationId
                        );
                    }
                }
            }
        }
    }

    /**
     * Writes per-iflow migration metadata for profiles other than PIPELINE_ALL into the iflow's
     * CPI data and saves it. It records the source PI id, both prefixes, the profile name, the
     * receiver-to-element map, both scheduler-related ids, the user and the time. The object data
     * must already be loaded, which findIflowIntegrationObjectByName requests.
     */
    private void updateCpiIntegrationObjectDataForNotPipelineAllProfile(
            IntegrationObject iflowIntegrationObject,
            MigrationPostProcessingData migrationPostProcessingData,
            MigrationPostProcessingData.IFlowData iFlowData,
            boolean batchMode
    ) {
        CpiIntegrationObjectData cpiIntegrationObjectData = iflowIntegrationObject.getCpiIntegrationObjectData();
        // Adds the PI object id to the existing source collection instead of replacing it.
        cpiIntegrationObjectData.getDeserializedAdditionalData().getSourcePiIntegrationObjectIds().add(
                migrationPostProcessingData.getPiIntegrationObjectId()
        );
        cpiIntegrationObjectData.getDeserializedAdditionalData().setIflowTechnicalNamePrefix(
                migrationPostProcessingData.getIflowTechnicalNamePrefix()
        );
        cpiIntegrationObjectData.getDeserializedAdditionalData().setIflowDisplayedNamePrefix(
                migrationPostProcessingData.getIflowDisplayedNamePrefix()
        );
        cpiIntegrationObjectData.getDeserializedAdditionalData().setMigrationProfileType(
                iFlowData.getProfileType().name()
        );
        cpiIntegrationObjectData.getDeserializedAdditionalData().setPiReceiverInfoToMessageFlowId(
                iFlowData.getPiReceiverInfoToIFlowElementId()
        );
        cpiIntegrationObjectData.getDeserializedAdditionalData().setMessageFlowIdOfRequestReplyRelatedToScheduler(
                iFlowData.getMessageFlowIdOfRequestReplyRelatedToScheduler()
        );
        cpiIntegrationObjectData.getDeserializedAdditionalData().setIflowElementIdAfterRequestReplyRelatedToScheduler(
                iFlowData.getIflowElementIdAfterRequestReplyRelatedToScheduler()
        );
        cpiIntegrationObjectData.getDeserializedAdditionalData().setMigratedBy(migrationPostProcessingData.getMigratedBy());
        cpiIntegrationObjectData.getDeserializedAdditionalData().setMigratedAt(migrationPostProcessingData.getMigratedAt());
        // Serializing after all setters puts the changes into the stored form that the following
        // update writes.
        cpiIntegrationObjectData.serializeAdditionalData();

        cpiIntegrationObjectDataDao.update(cpiIntegrationObjectData, batchMode);
    }

    /**
     * Builds the test configuration for a single iflow outside PIPELINE_ALL. Only steps whose
     * element id appears in the iflow's receiver map are run. When the source PI object has a test
     * configuration, its ordering settings are copied, every message property is ignored, and mock
     * data is used only for iflows with a scheduler request-reply.
     */
    private void updateTestConfigurationForNotPipelineAllProfile(
            IntegrationObject proIntegrationObject,
            IntegrationObject iflowIntegrationObject,
            MigrationPostProcessingData.IFlowData iFlowData,
            boolean batchMode
    ) {
        IntegrationObject.TestConfiguration testConfiguration = iflowIntegrationObject.getTestConfiguration();
        // An iflow without a test configuration gets a new one instead of failing.
        if (testConfiguration == null) {
            testConfiguration = new IntegrationObject.TestConfiguration();
        }

        testConfiguration.setRunStepsSelectionStrategy(RunStepsSelectionStrategy.INCLUDE_RUN_STEPS);
        // The filter holds the distinct element ids from the map's values. For example,
        // {"rcvA":"E1","rcvB":"E2","rcvC":"E1"} gives {"E1","E2"}.
        testConfiguration.setRunStepsFilter(
                new HashSet<>(iFlowData.getPiReceiverInfoToIFlowElementId().values())
        );
        // Without a PI test configuration, only the run-step strategy and filter are set.
        if (proIntegrationObject.getTestConfiguration() != null) {
            testConfiguration.setOrderExpressions(proIntegrationObject.getTestConfiguration().getOrderExpressions());
            testConfiguration.setUseAlphaNumericOrderNumber(proIntegrationObject.getTestConfiguration().isUseAlphaNumericOrderNumber());
            testConfiguration.setMessagePropertiesIgnoreExpressions("*");
            // Mock data is turned on exactly when the iflow has a request-reply tied to a
            // scheduler.
            testConfiguration.setTestWithMockData(iFlowData.getMessageFlowIdOfRequestReplyRelatedToScheduler() != null);
        }


        integrationObjectServiceFacade.saveTestConfigurationAndUpdateIntegrationObjectIfNecessary(
                iflowIntegrationObject,
                testConfiguration,
                batchMode
        );
    }

    /**
     * Updates an existing iflow chain. It stamps the modification date and user, re-applies the
     * migration data, sets the last synchronization date to the same instant, and saves the CPI
     * data and then the integration object.
     */
    private void updateIflowChain(
            IntegrationObject iflowChainIntegrationObject,
            MigrationPostProcessingData migrationPostProcessingData,
            Map<String, Map<String, String>> iflowTechnicalNameToPiReceiverInfoToMessageFlowId,
            MigrationPostProcessingData.IFlowData senderIflowData,
            CpiObjectShortInfo senderIFlow,
            List<CpiObjectShortInfo> chainedIFlows,
            boolean batchMode
    ) {
        // One Date object is used for both fields, so the modification date and the last
        // synchronization date are always equal.
        Date modificationDate = new Date();
        CpiIntegrationObjectData chainedCpiIntegrationObjectData = iflowChainIntegrationObject.getCpiIntegrationObjectData();
        chainedCpiIntegrationObjectData.setModificationDate(modificationDate);
        chainedCpiIntegrationObjectData.setModifiedBy(migrationPostProcessingData.getMigratedBy());

        enrichIflowChainObjectData(
                chainedCpiIntegrationObjectData,
                migrationPostProcessingData,
                iflowTechnicalNameToPiReceiverInfoToMessageFlowId,
                senderIflowData,
                senderIFlow,
                chainedIFlows
        );
        chainedCpiIntegrationObjectData.serializeAdditionalData();
        iflowChainIntegrationObject.setLastSynchronizationDate(modificationDate);

        cpiIntegrationObjectDataDao.update(
                chainedCpiIntegrationObjectData,
                batchMode
        );
        integrationObjectDao.update(
                iflowChainIntegrationObject,
                batchMode
        );
    }

    /**
     * Writes chain-level migration data into the chain's CPI data without saving it; the callers
     * insert or update afterwards. It sets the vendor, the sender iflow, the chained iflows, the
     * prefixes, the fixed PIPELINE_ALL profile, the per-iflow receiver maps, the user and the
     * time.
     */
    private void enrichIflowChainObjectData(
            CpiIntegrationObjectData iflowChainObjectData,
            MigrationPostProcessingData migrationPostProcessingData,
            Map<String, Map<String, String>> iflowTechnicalNameToPiReceiverInfoToMessageFlowId,
            MigrationPostProcessingData.IFlowData senderIflowData,
            CpiObjectShortInfo senderIFlow,
            List<CpiObjectShortInfo> chainedIFlows
    ) {
        iflowChainObjectData.getDeserializedAdditionalData().setMigrationVendor(MigrationVendor.GARRAVAN);
        iflowChainObjectData.getDeserializedAdditionalData().setSenderIFlow(senderIFlow);
        iflowChainObjectData.getDeserializedAdditionalData().setChainedIFlows(chainedIFlows);
        // Adds the PI object id to the chain's existing source collection, so earlier sources stay
        // listed.
        iflowChainObjectData.getDeserializedAdditionalData().getSourcePiIntegrationObjectIds().add(
                migrationPostProcessingData.getPiIntegrationObjectId()
        );
        iflowChainObjectData.getDeserializedAdditionalData().setIflowTechnicalNamePrefix(
                migrationPostProcessingData.getIflowTechnicalNamePrefix()
        );
        iflowChainObjectData.getDeserializedAdditionalData().setIflowDisplayedNamePrefix(
                migrationPostProcessingData.getIflowDisplayedNamePrefix()
        );
        iflowChainObjectData.getDeserializedAdditionalData().setMigrationProfileType(
                ProfileType.PIPELINE_ALL.name()
        );
        // The nested map keeps every iflow's receiver map under its technical name, and
        // updateTestConfigurationForPipelineAllProfile turns the same map into run steps.
        iflowChainObjectData.getDeserializedAdditionalData().setIflowTechnicalNameToPiReceiverInfoToMessageFlowId(iflowTechnicalNameToPiReceiverInfoToMessageFlowId);
        // Scheduler ids come only from the sender iflow. Without a sender they keep whatever
        // values they had.
        if (senderIflowData != null) {
            iflowChainObjectData.getDeserializedAdditionalData().setMessageFlowIdOfRequestReplyRelatedToScheduler(
                    senderIflowData.getMessageFlowIdOfRequestReplyRelatedToScheduler()
            );
            iflowChainObjectData.getDeserializedAdditionalData().setIflowElementIdAfterRequestReplyRelatedToScheduler(
                    senderIflowData.getIflowElementIdAfterRequestReplyRelatedToScheduler()
            );
        }
        iflowChainObjectData.getDeserializedAdditionalData().setMigratedBy(migrationPostProcessingData.getMigratedBy());
        iflowChainObjectData.getDeserializedAdditionalData().setMigratedAt(migrationPostProcessingData.getMigratedAt());
        iflowChainObjectData.serializeAdditionalData();
    }


    /**
     * Builds the chain's test configuration so that only the receiver message flows of the
     * migrated iflows run. Each flow is tagged with its iflow name. Ordering settings are copied
     * from the source PI object's test configuration when there is one. Unlike the single-iflow
     * case, mock data is not set here.
     */
    private void updateTestConfigurationForPipelineAllProfile(
            IntegrationObject proIntegrationObject,
            IntegrationObject iflowChainIntegrationObject,
            Map<String, Map<String, String>> iflowTechnicalNameToPiReceiverInfoToMessageFlowId,
            boolean batchMode
    ) {
        IntegrationObject.TestConfiguration testConfiguration = iflowChainIntegrationObject.getTestConfiguration();
        if (testConfiguration == null) {
            testConfiguration = new IntegrationObject.TestConfiguration();
        }

        // each run step filter entry has the form "messageFlowId||iflowTechnicalName"
        Set<String> runStepsFilter = new HashSet<>();
        for (Map.Entry<String, Map<String, String>> iflowTechnicalNameToPiReceiverInfoToMessageFlowIdEntry :
            iflowTechnicalNameToPiReceiverInfoToMessageFlowId.entrySet()) {
            String iflowTechnicalName = iflowTechnicalNameToPiReceiverInfoToMessageFlowIdEntry.getKey();
            Map<String, String> piReceiverInfoToMessageFlowId = iflowTechnicalNameToPiReceiverInfoToMessageFlowIdEntry.getValue();
            for (Map.Entry<String, String> piReceiverInfoToMessageFlowIdEntry : piReceiverInfoToMessageFlowId.entrySet()) {
                String messageFlowId = piReceiverInfoToMessageFlowIdEntry.getValue();
                // Example: {"IF_out": {"rcvA": "MF_3", "rcvB": "MF_4"}} gives "MF_3||IF_out" and
                // "MF_4||IF_out". Equal pairs collapse in the set.
                runStepsFilter.add(String.format("%s|%s|%s", messageFlowId, "", iflowTechnicalName));
            }
        }

        testConfiguration.setRunStepsSelectionStrategy(RunStepsSelectionStrategy.INCLUDE_RUN_STEPS);
        testConfiguration.setRunStepsFilter(runStepsFilter);
        // Without a PI test configuration, only the run-step strategy and filter are set.
        if (proIntegrationObject.getTestConfiguration() != null) {
            testConfiguration.setOrderExpressions(proIntegrationObject.getTestConfiguration().getOrderExpressions());
            testConfiguration.setUseAlphaNumericOrderNumber(proIntegrationObject.getTestConfiguration().isUseAlphaNumericOrderNumber());
            testConfiguration.setMessagePropertiesIgnoreExpressions("*");
        }

        integrationObjectServiceFacade.saveTestConfigurationAndUpdateIntegrationObjectIfNecessary(
            iflowChainIntegrationObject,
            testConfiguration,
            batchMode
        );
    }

    /**
     * Returns the single latest, non-deleted CPI iflow tracked object with this name on the agent.
     * It throws ApplicationException when none is found and when more than one is found, so
     * callers never have to choose among results.
     */
    private TrackedObject searchIFlowTrackedObject(
        String iflowTechnicalName,
        String cpiAgentId,
        String organizationId,
        boolean batchMode
    ) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(cpiAgentId);
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CPI_IFLOW));
        trackedObjectSearchCriteria.setObjectNames(Collections.singletonList(iflowTechnicalName));
        trackedObjectSearchCriteria.setIsDeleted(false);
        trackedObjectSearchCriteria.setIsLastObjects(true);

        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(
                trackedObjectSearchCriteria,
                batchMode
        );

        if (CollectionUtils.isEmpty(trackedObjects)) {
            throw new ApplicationException(
                    String.format(
                            "Can't find tracked object by agentId '%s' and name '%s'",
                            cpiAgentId,
                            iflowTechnicalName
                    )
            );
        }

        if (CollectionUtils.size(trackedObjects) > 1) {
            throw new ApplicationException(
                    String.format(
                            "Found %d non-deleted latest tracked objects with agentId '%s' and name '%s' which is unexpected",
                            CollectionUtils.size(trackedObjects),
                            cpiAgentId,
                            iflowTechnicalName
                    )
            );
        }

        return trackedObjects.get(0);
    }

    /**
     * Returns the single non-deleted integration object with this technical name on the agent,
     * loaded with its test configuration and object data. Both are read right after by the update
     * methods. Zero matches or more than one raise ApplicationException.
     */
    private IntegrationObject findIflowIntegrationObjectByName(String iflowTechnicalName,
                                                               String cpiAgentId,
                                                               String organizationId,
                                                               boolean batchMode) {
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setAgentId(cpiAgentId);
        integrationObjectSearchCriteria.setTechnicalName(iflowTechnicalName);
        integrationObjectSearchCriteria.setDeleted(false);
        integrationObjectSearchCriteria.setInitTestConfiguration(true);
        integrationObjectSearchCriteria.setInitObjectData(true);

        List<IntegrationObject> integrationObjects = integrationObjectSearchService.searchByCriteria(
                integrationObjectSearchCriteria,
                batchMode
        );
        if (CollectionUtils.isEmpty(integrationObjects)) {
            throw new ApplicationException(
                    String.format(
                            "Can't find IFlow by name '%s' and agentId '%s'",
                            iflowTechnicalName,
                            cpiAgentId
                    )
            );
        }

        if (CollectionUtils.size(integrationObjects) > 1) {
            throw new ApplicationException(
                    String.format(
                            "%d integration objects are found by name '%s' and agentId '%s' but the only one is expected",
                            CollectionUtils.size(integrationObjects),
                            iflowTechnicalName,
                            cpiAgentId
                    )
            );
        }

        return integrationObjects.get(0);
    }

    /**
     * Chooses the progress text by list size. CollectionUtils.size counts a null list as 0, so
     * null gives the "No IFlows" message, one iflow gives the singular form, and two or more give
     * the plural.
     */
    private String getSynchronizationMessage(List<MigrationPostProcessingData.IFlowData> iflowDataList) {
        return switch (CollectionUtils.size(iflowDataList)) {
            case 0 -> "No IFlows and related objects are synchronized in the Contoso Tool";
            case 1 -> "IFlow and related objects are synchronized in the Contoso Tool";
            default -> "IFlows and related objects are synchronized in the Contoso Tool";
        };
    }

    /**
     * Resolves the migration's target iflow by agent, iflow name and type IFLOW, with object data
     * loaded and deleted objects excluded.
     */
    private IntegrationObject getCpiIflowIntegrationObject(
            B2BMigrationPostProcessingData b2bMigrationPostProcessingData,
            String organizationId,
            boolean batchMode
    ) {
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setAgentId(b2bMigrationPostProcessingData.getCpiAgentId());
        integrationObjectSearchCriteria.setTechnicalName(b2bMigrationPostProcessingData.getIflowName());
        integrationObjectSearchCriteria.setObjectType(IntegrationObjectType.IFLOW);
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setDeleted(false);

        return integrationObjectSearchService.getSingleObjectByCriteria(
                integrationObjectSearchCriteria,
                false,
                batchMode
        );
    }

    /**
     * Resolves a B2B scenario integration object by agent and technical name, with object data
     * loaded and deleted objects excluded.
     */
    private IntegrationObject getB2bScenarioIntegrationObject(
            String agentId,
            String b2bScenarioTechnicalName,
            String organizationId,
            boolean batchMode
    ) {
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setAgentId(agentId);
        integrationObjectSearchCriteria.setTechnicalName(b2bScenarioTechnicalName);
        integrationObjectSearchCriteria.setObjectType(IntegrationObjectType.B2B_SCENARIO);
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setDeleted(false);

        return integrationObjectSearchService.getSingleObjectByCriteria(
                integrationObjectSearchCriteria,
                false,
                batchMode
        );
    }

    /**
     * Returns the first item for this mapping group and agent whose iflow id and scenario id both
     * equal the given ones, or null if there is none. Objects.equals treats two null scenario ids
     * as equal, so items without a scenario match only a lookup without a scenario.
     */
    private B2BMigrationItem lookupExistingB2BMigrationItemsWithSameParameters(
            TrackedObject operationMappingTrackedObject,
            B2BMigrationPostProcessingData b2bMigrationPostProcessingData,
            IntegrationObject cpiIflowIntegrationObject,
            String b2bScenarioIntegrationObjectId
    ) {
        List<B2BMigrationItem> b2BMigrationItems = b2bMigrationItemDao.selectByOperationMappingGroupIdAndCpiAgentId(
                operationMappingTrackedObject.getGroupId(),
                b2bMigrationPostProcessingData.getCpiAgentId()
        );

        for (B2BMigrationItem existingB2bMigrationItem : b2BMigrationItems) {
            if (Objects.equals(existingB2bMigrationItem.getCpiIflowIntegrationObjectId(), cpiIflowIntegrationObject.getId())
                        && Objects.equals(existingB2bMigrationItem.getB2bScenarioIntegrationObjectId(), b2bScenarioIntegrationObjectId)) {
                return existingB2bMigrationItem;
            }
        }
        return null;
    }

    /**
     * Returns the latest, non-deleted objects of the given shared type with this name on the
     * migration's agent. postProcessSharedResources only checks whether the list is empty and uses
     * its first element.
     */
    private List<TrackedObject> searchSharedResources(
            MigrationPostProcessingData migrationPostProcessingData,
            String resourceName,
            TrackedObjectType sharedObjectType,
            String organizationId,
            boolean batchMode
    ) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(migrationPostProcessingData.getCpiAgentId());
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(sharedObjectType));
        trackedObjectSearchCriteria.setObjectNames(Collections.singletonList(resourceName));
        trackedObjectSearchCriteria.setIsDeleted(false);
        trackedObjectSearchCriteria.setIsLastObjects(true);

        return trackedObjectDao.searchByCriteria(
                trackedObjectSearchCriteria,
                batchMode
        );
    }

    /**
     * Sends the request to the shared-resource route and waits for the result. The InOut pattern
     * blocks until the route replies, and the reply is discarded. The request goes both as the
     * body and as a header, with a fresh random requestId per call and batchMode fixed to false.
     * If the route fails, ProducerTemplate raises a CamelExecutionException, which ends
     * postProcessSharedResources at that resource.
     */
    private void createOrAddSharedResource(
            CreateOrAddSharedResourceToIFlowRequest createOrAddSharedResourceToIFlowRequest,
            String cpiAgentId,
            String organizationId
    ) {
        String requestId = UUID.randomUUID().toString();

        Map<String, Object> headers = new HashMap<>();
        headers.put("agentId", cpiAgentId);
        headers.put("organizationId", organizationId);
        headers.put("batchMode", false);
        headers.put("requestId", requestId);
        headers.put("createOrAddSharedResourceToIFlowRequest", createOrAddSharedResourceToIFlowRequest);

        producerTemplate.sendBodyAndHeaders(
                "direct:createOrAddSharedResourceToIFlowEntryPoint",
                ExchangePattern.InOut,
                createOrAddSharedResourceToIFlowRequest,
                headers
        );
    }
}

package com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cpi;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.ArtifactResourcesClient;
import com.garravan.integration.cpi.client.CpiIntegrationDocumentClient;
import com.garravan.integration.cpi.client.CpiIntegrationFlowExternalConfigurationsClient;
import com.garravan.integration.cpi.client.CpiRuntimeArtifactClient;
import com.garravan.integration.cpi.client.IntegrationPackageClient;
import com.garravan.integration.cpi.entity.designtime_artifacts.AdditionalAttributes;
import com.garravan.integration.cpi.entity.designtime_artifacts.ArtifactReference;
import com.garravan.integration.cpi.entity.designtime_artifacts.ArtifactResources;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifactType;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;
import com.garravan.irt.changetracking.TrackedObjectsVersionManagementService;
import com.garravan.irt.changetracking.synchronization.execution.git.CpiGitRepositoryManagementService;
import com.garravan.irt.changetracking.synchronization.execution.handler.ObjectVersionChangedByGarravanHandler;
import com.garravan.irt.changetracking.synchronization.execution.trackedobject.integrationsuite.cpi.retriever.CustomTagsRetriever;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.CpiTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.CttObjectSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.LoadedCpiObjectResult;
import com.garravan.irt.common.model.ParsedIFlowData;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.cpiobjectmodel.CpiFileDocumentModel;
import com.garravan.irt.common.model.cpiobjectmodel.CpiFunctionLibrariesModel;
import com.garravan.irt.common.model.cpiobjectmodel.CpiImportedArchivesModel;
import com.garravan.irt.common.model.cpiobjectmodel.CpiMessageMappingModel;
import com.garravan.irt.common.model.cpiobjectmodel.CpiObjectModel;
import com.garravan.irt.common.model.cpiobjectmodel.CpiUrlDocumentModel;
import com.garravan.irt.common.model.cpiobjectmodel.IFlowModel;
import com.garravan.irt.common.model.cpiobjectmodel.IFlowModelFiles;
import com.garravan.irt.common.model.cpiobjectmodel.PackageModel;
import com.garravan.irt.common.model.cpiobjectmodel.ScriptCollectionModel;
import com.garravan.irt.common.model.cpiobjectmodel.ValueMappingModel;
import com.garravan.irt.common.model.ctt.CpiArtifactReference;
import com.garravan.irt.common.model.enumeration.MigrationVendor;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.event.TrackedObjectCreatedEvent;
import com.garravan.irt.common.model.event.TrackedObjectDeletedEvent;
import com.garravan.irt.common.model.event.TrackedObjectUpdatedEvent;
import com.garravan.irt.common.model.util.CpiIntegrationConstants;
import com.garravan.irt.common.model.util.IFlowModelParser;
import com.garravan.irt.common.util.Wrapper;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.license.ProductLicense;
import com.garravan.irt.service.edgeintegrationcell.EdgeIntegrationCellService;
import com.garravan.irt.service.iflowsearchcontent.application.dto.IflowSearchContentGenerationEvent;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.eclipse.jgit.api.Git;
import org.modelmapper.ModelMapper;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class CpiTrackedObjectSynchronizationService {

    /**
     * Tenant clients: packages are fetched through the package client, runtime artifacts and their
     * additional attributes through the runtime artifact client, file and URL documents through
     * the document client, and resource and reference lists through the resources client.
     */
    private final IntegrationPackageClient integrationPackageClient;
    private final CpiIntegrationDocumentClient cpiIntegrationDocumentClient;
    private final CpiRuntimeArtifactClient cpiRuntimeArtifactClient;
    private final ArtifactResourcesClient artifactResourcesClient;
    private final CpiIntegrationFlowExternalConfigurationsClient cpiIntegrationFlowExternalConfigurationsClient;

    /**
     * Persistence for payload blobs and tracked-object rows; every call in this class passes true
     * as the batch flag, except the private helpers, which forward whatever batchMode they were
     * given.
     */
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final TrackedObjectDao trackedObjectDao;

    private final TrackedObjectsVersionManagementService trackedObjectsVersionManagementService;
    /**
     * Performs all Git working-tree changes (artifact folders, package folders and the settings
     * file); this class only decides when to call it.
     */
    private final CpiGitRepositoryManagementService cpiGitRepositoryManagementService;
    private final ObjectVersionChangedByGarravanHandler objectVersionChangedByGarravanHandler;

    private final RequestContextCreationService requestContextCreationService;
    private final ApplicationEventPublisher eventPublisher;

    /**
     * Holds the distributed map "cttAgentSynchronizationResults", keyed by synchronization id,
     * from which syncCpiObject and updateSettingsIrtGradleFileInGitRepository read the run's flags
     * and which is handed on to the Git service.
     */
    private final HazelcastInstance hazelcastInstance;

    /**
     * Read from irt.ctt.require-valid-bpmn-iflow-model-during-synchronization and true when the
     * property is absent; when true, a BPMN parse failure in enrichIflowPropertiesBasedOnBpmnModel
     * aborts the object's synchronization instead of only being logged.
     */
    private final boolean requireValidBpmnIflowModelDuringSynchronization;

    /**
     * Supplies custom tags for a package technical name; used only on a forced synchronization
     * when the stored version has no tags yet.
     */
    private final CustomTagsRetriever customTagsRetriever;

    /**
     * Turns the value of a profile parameter into a runtime location id for IFlows (see
     * updateAdditionalDataRelatedToRunTimeLocationId).
     */
    private final EdgeIntegrationCellService edgeIntegrationCellService;

    public CpiTrackedObjectSynchronizationService(IntegrationPackageClient integrationPackageClient,
                                                  CpiIntegrationDocumentClient cpiIntegrationDocumentClient,
                                                  CpiRuntimeArtifactClient cpiRuntimeArtifactClient,
                                                  ArtifactResourcesClient artifactResourcesClient,
                                                  CpiIntegrationFlowExternalConfigurationsClient cpiIntegrationFlowExternalConfigurationsClient,
                                                  BlobStoreEntryDao blobStoreEntryDao,
                                                  TrackedObjectDao trackedObjectDao,
                                                  TrackedObjectsVersionManagementService trackedObjectsVersionManagementService,
                                                  CpiGitRepositoryManagementService cpiGitRepositoryManagementService,
                                                  ObjectVersionChangedByGarravanHandler objectVersionChangedByGarravanHandler,
                                                  RequestContextCreationService requestContextCreationService,
                                                  ApplicationEventPublisher eventPublisher,
                                                  HazelcastInstance hazelcastInstance,
                                                  @Value("${irt.ctt.require-valid-bpmn-iflow-model-during-synchronization:true}")
                                                  boolean requireValidBpmnIflowModelDuringSynchronization,
                                                  CustomTagsRetriever customTagsRetriever,
                                                  EdgeIntegrationCellService edgeIntegrationCellService) {
        this.integrationPackageClient = integrationPackageClient;
        this.cpiIntegrationDocumentClient = cpiIntegrationDocumentClient;
        this.cpiRuntimeArtifactClient = cpiRuntimeArtifactClient;
        this.artifactResourcesClient = artifactResourcesClient;
        this.cpiIntegrationFlowExternalConfigurationsClient = cpiIntegrationFlowExternalConfigurationsClient;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.trackedObjectDao = trackedObjectDao;
        this.trackedObjectsVersionManagementService = trackedObjectsVersionManagementService;
        this.cpiGitRepositoryManagementService = cpiGitRepositoryManagementService;
        this.objectVersionChangedByGarravanHandler = objectVersionChangedByGarravanHandler;
        this.requestContextCreationService = requestContextCreationService;
        this.eventPublisher = eventPublisher;
        this.hazelcastInstance = hazelcastInstance;
        this.requireValidBpmnIflowModelDuringSynchronization = requireValidBpmnIflowModelDuringSynchronization;
        this.customTagsRetriever = customTagsRetriever;
        this.edgeIntegrationCellService = edgeIntegrationCellService;
    }

    /**
     * Runs in one transaction and returns a per-object result, or null for an unhandled pair type.
     * Before dispatching, it removes the old version's artifact folder from Git when a Git
     * repository is being initialized. The loaded model is also published through
     * loadedCpiObjectHolder so the caller can reuse it. IOException and LicenseException from the
     * version and Git services propagate; a BPMN parse failure can raise ApplicationException.
     */
    @Transactional
    public CttObjectSynchronizationResult syncCpiObject(
        String synchronizationId,
        Agent agent,
        Git git,
        ObjectVersionsPair objectVersionsPair,
        Wrapper<LoadedCpiObjectResult> loadedCpiObjectHolder,
        ProductLicense productLicense,
        List<IntegrationContent> integrationRuntimeArtifacts,
        List<CpiExternalConfiguration> cpiExternalConfigurationList
    ) throws IOException, LicenseException {

        boolean batchMode = true;

        // The run's result object must already be in the map under synchronizationId; its flags
        // are dereferenced directly below, so an absent entry fails the call.
        IMap<String, CttSynchronizationResult> cttSynchronizationResultMap = hazelcastInstance.getMap("cttAgentSynchronizationResults");
        CttSynchronizationResult synchronizationResult = cttSynchronizationResultMap.get(synchronizationId);

        CttObjectSynchronizationResult cttObjectSynchronizationResult = null;

        TrackedObject oldTrackedObjectVersion = objectVersionsPair.getOldVersionObject();
        TrackedObject newTrackedObjectVersion = objectVersionsPair.getNewVersionObject();
        // Runs before the switch for every pair type, so even an unchanged or deleted object loses
        // its old artifact folder when the repository is being initialized; the folder is written
        // again further down where the branch adds the object to Git.
        deleteOldArtifactFolderFromGitRepository(oldTrackedObjectVersion, agent, git, synchronizationResult.isInitializeGitRepository());

        switch (objectVersionsPair.getType()) {
            case OBJECT_IS_UPDATED: {
                log.debug(
                    "New version found: {} {}, old: {}, new: {}",
                    newTrackedObjectVersion.getObjectType().getTitle(),
                    newTrackedObjectVersion.getName(),
                    oldTrackedObjectVersion.getLastChangeDate(),
                    newTrackedObjectVersion.getLastChangeDate()
                );
                // The new version is downloaded from the tenant; download time is measured in
                // nanoseconds and reported in the result.
                LoadedCpiObjectResult loadedCpiObjectResult = loadCpiObject(
                    agent,
                    objectVersionsPair.getExternalPackageId(),
                    newTrackedObjectVersion
                );
                loadedCpiObjectHolder.setItem(loadedCpiObjectResult);

                CpiObjectModel cpiObjectModel = loadedCpiObjectResult.getCpiObjectModel();

                // Only IFlow models are parsed; for other types this call changes nothing.
                enrichIflowPropertiesBasedOnBpmnModel(newTrackedObjectVersion, cpiObjectModel);

                // The fingerprint and the attributes are stored in the deserialized data. They
                // reach the stored form only when serializeAdditionalData runs; in this branch
                // that happens below for every type, and again for archive types.
                newTrackedObjectVersion.getDeserializedAdditionalData().setFingerprint(cpiObjectModel.calculateFingerprint());
                newTrackedObjectVersion.getDeserializedAdditionalData().setAdditionalAttributes(loadedCpiObjectResult.getAdditionalAttributes());

                // Runtime location must be set before the runtime-artifact lookup, because that
                // lookup matches deployed artifacts on the runtime location id stored in the
                // additional data.
                updateAdditionalDataRelatedToRunTimeLocationId(newTrackedObjectVersion, cpiExternalConfigurationList);

                updateAdditionalDataRelatedToRuntimeArtifacts(
                    agent,
                    newTrackedObjectVersion,
                    integrationRuntimeArtifacts,
                    synchronizationResult.isInitializeExternalizedParametersOfDeployedIFlows(),
                    true
                );

                // Serializes fingerprint, attributes, runtime location and deployment data into
                // the stored form before the payload entry and version are created.
                newTrackedObjectVersion.serializeAdditionalData();

                // Types listed as non-compressed keep their payload raw; all other types are
                // compressed in the blob.
                boolean compressPayload = !TrackedObjectType.getTypesWithNonCompressedPayload().contains(newTrackedObjectVersion.getObjectType());
                // The payload entry is not inserted in this branch; it is handed to
                // createNewVersionAndUpdatePrevious together with the new version, while the
                // created branch inserts its entry itself.
                BlobStoreEntry payloadEntry = CpiTrackedObjectsFactory.createBlobStoreEntryForCpiObject(cpiObjectModel, agent.getOrganizationId(), compressPayload);
                newTrackedObjectVersion.setPayloadId(payloadEntry.getId());

                // Archive types also get their resource list, their references and a separate
                // archive blob whose id is kept in the additional data.
                if (TrackedObjectType.getCpiObjectWithArchiveTypes().contains(newTrackedObjectVersion.getObjectType())) {
                    ArtifactResources artifactResources = loadArtifactResources(
                        agent,
                        objectVersionsPair.getExternalPackageId(),
                        newTrackedObjectVersion
                    );
                    objectVersionsPair.setArtifactResources(artifactResources);

                    // References are copied into the new version's additional data before the
                    // second serialization below, so they reach the stored form.
                    enrichTrackedObjectWithCpiArtifactReferences(newTrackedObjectVersion, artifactResources);

                    BlobStoreEntry cpiArtifactArchive = CpiTrackedObjectsFactory.createBlobStoreEntryForCpiArtifactArchive(cpiObjectModel, agent.getOrganizationId());
                    TrackedObject.AdditionalData additionalData = newTrackedObjectVersion.getDeserializedAdditionalData();
                    additionalData.setCpiArtifactArchiveId(cpiArtifactArchive.getId());
                    // A second serialization is needed because the archive id and the references
                    // were added after the first one.
                    newTrackedObjectVersion.serializeAdditionalData();
                    blobStoreEntryDao.insert(cpiArtifactArchive, true);

                    // The archive bytes are dropped from the entry once inserted; only its id
                    // stays referenced.
                    cpiArtifactArchive.clearPayload();
                }

                // Creates the new version row and updates the previous one; the license is passed
                // so the version service can enforce limits, which may surface as
                // LicenseException.
                trackedObjectsVersionManagementService.createNewVersionAndUpdatePrevious(
                    oldTrackedObjectVersion,
                    newTrackedObjectVersion,
                    payloadEntry,
                    null,
                    productLicense,
                    true
                );

                // Search content is generated only for IFlows and only when the agent has the
                // feature enabled; the event carries the new version.
                if (agent.getDeserializedAdditionalData().isEnableIFlowSearchContent()
                    && newTrackedObjectVersion.getObjectType() == TrackedObjectType.CPI_IFLOW) {
                    eventPublisher.publishEvent(new IflowSearchContentGenerationEvent(newTrackedObjectVersion, agent, true));
                }

                // The result links new and old ids and reuses the old group id, so both versions
                // stay in one group; download time and payload size come from this load.
                cttObjectSynchronizationResult = new CttObjectSynchronizationResult(
                    newTrackedObjectVersion.getId(),
                    oldTrackedObjectVersion.getId(),
                    newTrackedObjectVersion.getName(),
                    newTrackedObjectVersion.getObjectType(),
                    oldTrackedObjectVersion.getGroupId(),
                    false,
                    false,
                    loadedCpiObjectResult.getDownloadTime(),
                    payloadEntry.getPayloadSize()
                );

                eventPublisher.publishEvent(new TrackedObjectUpdatedEvent(
                    "Synchronization",
                    new Date(),
                    newTrackedObjectVersion,
                    oldTrackedObjectVersion,
                    agent,
                    true
                ));

                // Git is updated only when a repository was passed in; the shared map and
                // synchronization id let the Git service record its outcome in the run's result.
                if (git != null) {
                    cpiGitRepositoryManagementService.addTrackedObjectToGitSynchronized(
                        git,
                        newTrackedObjectVersion,
                        cpiObjectModel,
                        agent,
                        cttSynchronizationResultMap,
                        synchronizationId
                    );
                }
                break;
            }
            // An unchanged object is normally not downloaded; a model is needed only when Git is
            // being initialized or synchronization is forced.
            case OBJECT_IS_NOT_UPDATED: {
                log.trace("Latest version is not updated: {} {}", newTrackedObjectVersion.getObjectType().getTitle(), newTrackedObjectVersion.getName());
                CpiObjectModel cpiObjectModel = null;

                // Java precedence makes this (git present and initializing) or forced; in every
                // other case cpiObjectModel stays null, which is fine because updateIfNecessary
                // reads the model only under the forced flag and the Git call below only runs when
                // initializing.
                if (git != null && synchronizationResult.isInitializeGitRepository() || synchronizationResult.isSynchronizeTrackedObjectsForcibly()) {
                    // When an archive blob was stored earlier, the model is rebuilt from it
                    // instead of downloading again, so the reported download time is 0.
                    String cpiArtifactArchiveId = oldTrackedObjectVersion.getDeserializedAdditionalData().getCpiArtifactArchiveId();
                    if (cpiArtifactArchiveId != null) {
                        BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getById(cpiArtifactArchiveId, true);
                        byte[] decompressedPayload = blobStoreEntry.getDecompressedPayload();
                        cpiObjectModel = CpiObjectModel.create(oldTrackedObjectVersion, decompressedPayload);
                        LoadedCpiObjectResult loadedCpiObjectResult = new LoadedCpiObjectResult(cpiObjectModel, 0L);
                        loadedCpiObjectHolder.setItem(loadedCpiObjectResult);

                        // Resources are still fetched from the tenant in the archive path so that
                        // the pair carries them and the new version gets current references.
                        ArtifactResources artifactResources = loadArtifactResources(
                            agent,
                            objectVersionsPair.getExternalPackageId(),
                            newTrackedObjectVersion
                        );
                        objectVersionsPair.setArtifactResources(artifactResources);

                        enrichTrackedObjectWithCpiArtifactReferences(newTrackedObjectVersion, artifactResources);
                    } else {
                        // Without a stored archive the object is downloaded from the tenant like a
                        // new version.
                        LoadedCpiObjectResult loadedCpiObjectResult =
                            loadCpiObject(agent, objectVersionsPair.getExternalPackageId(), objectVersionsPair.getNewVersionObject());
                        cpiObjectModel = loadedCpiObjectResult.getCpiObjectModel();
                        loadedCpiObjectHolder.setItem(loadedCpiObjectResult);
                    }

                    // This branch's search event carries the old version, since the old row is the
                    // one that stays current.
                    if (agent.getDeserializedAdditionalData().isEnableIFlowSearchContent()
                        && oldTrackedObjectVersion.getObjectType() == TrackedObjectType.CPI_IFLOW) {
                        eventPublisher.publishEvent(new IflowSearchContentGenerationEvent(oldTrackedObjectVersion, agent, true));
                    }
                }

                // Refreshes runtime data on the old row and, on a forced run, also attributes,
                // BPMN properties, fingerprint and tags; the row is written only if something
                // changed.
                updateIfNecessary(
                    oldTrackedObjectVersion,
                    newTrackedObjectVersion,
                    synchronizationResult,
                    integrationRuntimeArtifacts,
                    cpiExternalConfigurationList,
                    agent,
                    cpiObjectModel,
                    true
                );

                // The old version stays current, so its id is the result id, there is no previous
                // id, and download time and size are 0.
                cttObjectSynchronizationResult = new CttObjectSynchronizationResult(
                    oldTrackedObjectVersion.getId(),
                    null,
                    newTrackedObjectVersion.getName(),
                    newTrackedObjectVersion.getObjectType(),
                    oldTrackedObjectVersion.getGroupId(),
                    false,
                    true,
                    0L,
                    0L
                );

                // Unlike the updated and created branches, an unchanged object is added to Git
                // only while a repository is being initialized.
                if (git != null && synchronizationResult.isInitializeGitRepository()) {
                    cpiGitRepositoryManagementService.addTrackedObjectToGitSynchronized(
                        git,
                        newTrackedObjectVersion,
                        cpiObjectModel,
                        agent,
                        cttSynchronizationResultMap,
                        synchronizationId
                    );
                }
                break;
            }
            // A new object follows the updated path, except that it inserts the payload blob and
            // the row itself and has no previous version to link.
            case OBJECT_IS_CREATED: {
                log.debug(
                    "New object found: {} {}, last change date: {}",
                    newTrackedObjectVersion.getObjectType().getTitle(),
                    newTrackedObjectVersion.getName(),
                    newTrackedObjectVersion.getLastChangeDate()
                );

                LoadedCpiObjectResult loadedArtifactResult = loadCpiObject(
                    agent,
                    objectVersionsPair.getExternalPackageId(),
                    objectVersionsPair.getNewVersionObject()
                );
                loadedCpiObjectHolder.setItem(loadedArtifactResult);

                CpiObjectModel cpiObjectModel = loadedArtifactResult.getCpiObjectModel();

                enrichIflowPropertiesBasedOnBpmnModel(objectVersionsPair.getNewVersionObject(), cpiObjectModel);

                // Sets the fingerprint on the pair's new-version object, which is the object the
                // other setters in this branch read through newTrackedObjectVersion.
                objectVersionsPair.getNewVersionObject().getDeserializedAdditionalData().setFingerprint(cpiObjectModel.calculateFingerprint());
                newTrackedObjectVersion.getDeserializedAdditionalData().setAdditionalAttributes(loadedArtifactResult.getAdditionalAttributes());

                updateAdditionalDataRelatedToRunTimeLocationId(newTrackedObjectVersion, cpiExternalConfigurationList);

                updateAdditionalDataRelatedToRuntimeArtifacts(
                    agent,
                    newTrackedObjectVersion,
                    integrationRuntimeArtifacts,
                    synchronizationResult.isInitializeExternalizedParametersOfDeployedIFlows(),
                    true
                );

                newTrackedObjectVersion.serializeAdditionalData();

                boolean compressPayload = !TrackedObjectType.getTypesWithNonCompressedPayload().contains(newTrackedObjectVersion.getObjectType());
                BlobStoreEntry payloadEntry = CpiTrackedObjectsFactory.createBlobStoreEntryForCpiObject(cpiObjectModel, agent.getOrganizationId(), compressPayload);
                newTrackedObjectVersion.setPayloadId(payloadEntry.getId());

                if (TrackedObjectType.getCpiObjectWithArchiveTypes().contains(newTrackedObjectVersion.getObjectType())) {
                    ArtifactResources artifactResources = loadArtifactResources(
                        agent,
                        objectVersionsPair.getExternalPackageId(),
                        objectVersionsPair.getNewVersionObject()
                    );
                    objectVersionsPair.setArtifactResources(artifactResources);

                    enrichTrackedObjectWithCpiArtifactReferences(newTrackedObjectVersion, artifactResources);

                    BlobStoreEntry cpiArtifactArchive = CpiTrackedObjectsFactory.createBlobStoreEntryForCpiArtifactArchive(cpiObjectModel, agent.getOrganizationId());
                    TrackedObject.AdditionalData additionalData = newTrackedObjectVersion.getDeserializedAdditionalData();
                    additionalData.setCpiArtifactArchiveId(cpiArtifactArchive.getId());
                    newTrackedObjectVersion.serializeAdditionalData();

                    blobStoreEntryDao.insert(cpiArtifactArchive, true);

                    cpiArtifactArchive.clearPayload();
                }

                // The payload blob is inserted before the row that references it by id, then its
                // bytes are dropped from memory.
                blobStoreEntryDao.insert(payloadEntry, true);
                payloadEntry.clearPayload();

                // The new object becomes the first stored version; its own group id is used in the
                // result below.
                trackedObjectDao.insert(newTrackedObjectVersion, true);

                if (agent.getDeserializedAdditionalData().isEnableIFlowSearchContent()
                    && newTrackedObjectVersion.getObjectType() == TrackedObjectType.CPI_IFLOW) {
                    eventPublisher.publishEvent(new IflowSearchContentGenerationEvent(newTrackedObjectVersion, agent, true));
                }

                cttObjectSynchronizationResult = new CttObjectSynchronizationResult(
                    newTrackedObjectVersion.getId(),
                    null,
                    newTrackedObjectVersion.getName(),
                    newTrackedObjectVersion.getObjectType(),
                    newTrackedObjectVersion.getGroupId(),
                    true,
                    false,
                    loadedArtifactResult.getDownloadTime(),
                    payloadEntry.getPayloadSize()
                );

                if (git != null) {
                    cpiGitRepositoryManagementService.addTrackedObjectToGitSynchronized(
                        git,
                        newTrackedObjectVersion,
                        cpiObjectModel,
                        agent,
                        cttSynchronizationResultMap,
                        synchronizationId
                    );
                }

                // The created event is published after the Git step, whereas the updated branch
                // publishes its event before Git.
                eventPublisher.publishEvent(
                    new TrackedObjectCreatedEvent(
                        "Synchronization",
                        new Date(),
                        newTrackedObjectVersion,
                        agent,
                        true
                    )
                );
                break;
            }
            // A deleted object keeps its row: it is only flagged as deleted, so
            // restoreObjectIfNeeded can undo it later.
            case OBJECT_IS_DELETED: {
                log.debug("Deleted object found: {} {}", oldTrackedObjectVersion.getObjectType().getTitle(), oldTrackedObjectVersion.getName());
                oldTrackedObjectVersion.setDeleted(true);

                // Runtime data is still refreshed for the deleted row, so deployment fields are
                // cleared when the artifact is no longer deployed.
                updateAdditionalDataRelatedToRunTimeLocationId(oldTrackedObjectVersion, cpiExternalConfigurationList);

                updateAdditionalDataRelatedToRuntimeArtifacts(
                    agent,
                    oldTrackedObjectVersion,
                    integrationRuntimeArtifacts,
                    synchronizationResult.isInitializeExternalizedParametersOfDeployedIFlows(),
                    true
                );
                oldTrackedObjectVersion.serializeAdditionalData();

                trackedObjectDao.update(oldTrackedObjectVersion, true);

                eventPublisher.publishEvent(new TrackedObjectDeletedEvent(
                    "Synchronization",
                    new Date(),
                    oldTrackedObjectVersion,
                    agent,
                    true
                ));

                // This result uses the constructor without download time and payload size.
                cttObjectSynchronizationResult = new CttObjectSynchronizationResult(
                    oldTrackedObjectVersion.getId(),
                    null,
                    oldTrackedObjectVersion.getName(),
                    oldTrackedObjectVersion.getObjectType(),
                    oldTrackedObjectVersion.getGroupId(),
                    false,
                    false,
                    true
                );

                // Runtime artifact types lose their artifact folder and packages lose their
                // package folder; any other deleted type leaves Git unchanged.
                if (git != null) {
                    TrackedObjectType objectType = oldTrackedObjectVersion.getObjectType();
                    if (TrackedObjectType.getCpiRuntimeArtifactTypes().contains(objectType)) {
                        cpiGitRepositoryManagementService.deleteArtifactFolderFromGitRepository(git, oldTrackedObjectVersion, agent);
                    } else if (TrackedObjectType.PACKAGE.equals(objectType)) {
                        cpiGitRepositoryManagementService.deletePackageFolderFromGitRepository(git, oldTrackedObjectVersion, agent);
                    }
                }
                break;
            }
            // Any other pair type produces no work, and the method returns null.
            default:
                break;
        }

        return cttObjectSynchronizationResult;
    }

    /**
     * For child resources the payload entry is already attached to the new object, so nothing is
     * downloaded here. Ids of rows written as new are appended to insertedResourceIds and ids of
     * rows kept unchanged to existedResourceIds; deleted resources are added to neither list.
     */
    @Transactional
    public CttObjectSynchronizationResult syncResource(ObjectVersionsPair objectVersionsPair,
                                                       List<String> insertedResourceIds, List<String> existedResourceIds,
                                                       ProductLicense productLicense) throws IOException, LicenseException {

        boolean batchMode = true;

        CttObjectSynchronizationResult cttObjectSynchronizationResult = null;

        TrackedObject lastTrackedObjectVersion = objectVersionsPair.getOldVersionObject();
        TrackedObject newTrackedObjectVersion = objectVersionsPair.getNewVersionObject();

        switch (objectVersionsPair.getType()) {
            case OBJECT_IS_UPDATED:
                log.debug("Creating new version for {} {}", newTrackedObjectVersion.getObjectType().getTitle(), newTrackedObjectVersion.getName());
                // The new version is created with the payload entry the new object already
                // carries.
                trackedObjectsVersionManagementService.createNewVersionAndUpdatePrevious(
                    lastTrackedObjectVersion,
                    newTrackedObjectVersion,
                    newTrackedObjectVersion.getPayloadEntry(),
                    null,
                    productLicense,
                    true
                );
                cttObjectSynchronizationResult = new CttObjectSynchronizationResult(
                    newTrackedObjectVersion.getId(),
                    lastTrackedObjectVersion.getId(),
                    newTrackedObjectVersion.getName(),
                    newTrackedObjectVersion.getObjectType(),
                    lastTrackedObjectVersion.getGroupId(),
                    false,
                    false,
                    false
                );
                insertedResourceIds.add(newTrackedObjectVersion.getId());
                break;
            case OBJECT_IS_NOT_UPDATED:
                cttObjectSynchronizationResult = new CttObjectSynchronizationResult(
                    lastTrackedObjectVersion.getId(),
                    null,
                    newTrackedObjectVersion.getName(),
                    newTrackedObjectVersion.getObjectType(),
                    lastTrackedObjectVersion.getGroupId(),
                    false,
                    true,
                    false
                );
                existedResourceIds.add(lastTrackedObjectVersion.getId());

                // The existing row is updated only when the function-libraries oid differs (see
                // updateCpiResourceIfNecessary).
                updateCpiResourceIfNecessary(lastTrackedObjectVersion, newTrackedObjectVersion, true);
                break;
            case OBJECT_IS_CREATED:
                log.debug("Last version not found for {} {}", newTrackedObjectVersion.getObjectType().getTitle(), newTrackedObjectVersion.getName());
                // As in syncCpiObject, the blob goes in first and its bytes are dropped before the
                // row is inserted.
                blobStoreEntryDao.insert(newTrackedObjectVersion.getPayloadEntry(), true);
                newTrackedObjectVersion.getPayloadEntry().clearPayload();

                trackedObjectDao.insert(newTrackedObjectVersion, true);

                cttObjectSynchronizationResult = new CttObjectSynchronizationResult(
                    newTrackedObjectVersion.getId(),
                    null,
                    newTrackedObjectVersion.getName(),
                    newTrackedObjectVersion.getObjectType(),
                    newTrackedObjectVersion.getGroupId(),
                    true,
                    false,
                    false
                );

                insertedResourceIds.add(newTrackedObjectVersion.getId());
                break;
            case OBJECT_IS_DELETED:
                // Deleted resources are only flagged, and the row is kept.
                log.debug("Marking {} object {} as deleted.", lastTrackedObjectVersion.getObjectType().getTitle(), lastTrackedObjectVersion.getName());
                lastTrackedObjectVersion.setDeleted(true);
                trackedObjectDao.update(lastTrackedObjectVersion, true);

                cttObjectSynchronizationResult = new CttObjectSynchronizationResult(
                    lastTrackedObjectVersion.getId(),
                    null,
                    lastTrackedObjectVersion.getName(),
                    lastTrackedObjectVersion.getObjectType(),
                    lastTrackedObjectVersion.getGroupId(),
                    false,
                    false,
                    true
                );
                break;
            default:
                break;
        }

        return cttObjectSynchronizationResult;
    }

    /**
     * Builds failure results for the child resources of an object whose synchronization threw, one
     * result per latest version of each child linked to the old version. Result ids are null and
     * the message is ExceptionUtils.getRootCauseMessage, formatted as the root exception's short
     * class name, a colon and its message. A pair without an old version has no stored children,
     * so an empty list is returned.
     */
    public List<CttObjectSynchronizationResult> createFailedSynchronizationResultsForIFlowResources(Agent agent,
                                                                                                    ObjectVersionsPair objectVersionsPair,
                                                                                                    Exception ex) {
        boolean batchMode = true;

        if (objectVersionsPair.getOldVersionObject() == null) {
            return new ArrayList<>();
        }

        List<CttObjectSynchronizationResult> cttObjectSynchronizationResults = new ArrayList<>();

        // Child links are looked up by the old version's id and then narrowed to this agent's
        // latest versions; a link without a matching latest version produces no result.
        List<String> resourcesIds = trackedObjectDao.getAllChildLinksByObjectId(objectVersionsPair.getOldVersionObject().getId(), true);
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setTrackedObjectIds(resourcesIds);
        trackedObjectSearchCriteria.setIsLastObjects(true);
        List<TrackedObject> resources = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, true);

        for (TrackedObject resource : resources) {
            cttObjectSynchronizationResults.add(
                new CttObjectSynchronizationResult(
                    null,
                    null,
                    resource.getName(),
                    resource.getObjectType(),
                    resource.getGroupId(),
                    false,
                    false,
                    true,
                    ExceptionUtils.getRootCauseMessage(ex)
                )
            );
        }
        return cttObjectSynchronizationResults;
    }

    /**
     * Clears the deleted flag on the old row and writes it back, but only when the static check
     * below accepts the pair.
     */
    public void restoreObjectIfNeeded(TrackedObject oldVersionObject, TrackedObject newVersionObject, boolean batchMode) {
        if (needToRestoreObjectWhichWasMarkedAsDeletedUnexpectedly(oldVersionObject, newVersionObject)) {
            oldVersionObject.setDeleted(false);
            trackedObjectDao.update(oldVersionObject, batchMode);
        }
    }

    /**
     * Returns true only when both versions exist, the new one is not deleted, the old one is, and
     * their last change dates differ by at most 10 milliseconds. Example: old at 1000 ms and new
     * at 1008 ms gives |8| <= 10, so the row is restored; a 25 ms gap or a null on either side
     * returns false.
     */
    public static boolean needToRestoreObjectWhichWasMarkedAsDeletedUnexpectedly(TrackedObject oldVersionObject, TrackedObject newVersionObject) {
        if (oldVersionObject != null && newVersionObject != null) {
            long diffBetweenTwoDates = newVersionObject.getLastChangeDate().getTime() - oldVersionObject.getLastChangeDate().getTime();
            return Math.abs(diffBetweenTwoDates) <= 10 && !newVersionObject.isDeleted() && oldVersionObject.isDeleted();
        }
        return false;
    }

    /**
     * Turns references found during synchronization into a filter for another pass and returns the
     * object types that pass must cover. Example: a reference of a supported type to bundle "X" in
     * package "P", with "X" not yet synchronized, adds "P" as a PACKAGE name and "X" under its
     * mapped type, and that type is returned. References of unsupported types, or to names already
     * synchronized, are skipped.
     */
    public List<TrackedObjectType> getObjectTypesThatShouldBeSynchronizedAdditionallyAndUpdateFilter(
        Map<TrackedObjectType, Set<String>> objectTypeToAlreadySynchronizedObjectNamesMap,
        Set<ArtifactReference> artifactReferencesThatShouldBeSynchronized,
        CpiTrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter) {

        // With no references the filter is left untouched; otherwise it is cleared before being
        // refilled.
        if (artifactReferencesThatShouldBeSynchronized.isEmpty()) {
            return new ArrayList<>();
        }

        trackedObjectsSynchronizationFilter.clear();

        Set<TrackedObjectType> objectTypesToSynchronize = new HashSet<>();
        for (ArtifactReference reference : artifactReferencesThatShouldBeSynchronized) {
            if (!TrackedObjectType.supportsCpiReferenceType(reference.getType())) {
                continue;
            }
            TrackedObjectType objectType = TrackedObjectType.determineCpiExternalResourcesTypeByCpiReferenceType(reference.getType());
            if (objectTypeToAlreadySynchronizedObjectNamesMap.containsKey(objectType) &&
                objectTypeToAlreadySynchronizedObjectNamesMap.get(objectType).contains(reference.getBundleSymbolicName())) {
                continue;
            }
            // isNoneBlank with a single argument adds the package only when its technical name is
            // non-blank; a reference without one still adds its own name.
            if (StringUtils.isNoneBlank(reference.getPackageTechnicalName())) {
                trackedObjectsSynchronizationFilter.addTrackedObjectName(reference.getPackageTechnicalName(), TrackedObjectType.PACKAGE);
            }
            trackedObjectsSynchronizationFilter.addTrackedObjectName(reference.getBundleSymbolicName(), objectType);
            objectTypesToSynchronize.add(objectType);
        }

        // Already synchronized package names are always recorded, even when no reference added a
        // package, so the next pass can skip them.
        trackedObjectsSynchronizationFilter.setAlreadySynchronizedTrackedObjectNames(
            objectTypeToAlreadySynchronizedObjectNamesMap.getOrDefault(TrackedObjectType.PACKAGE, new HashSet<>()),
            TrackedObjectType.PACKAGE
        );

        // Each type that will be synchronized receives its own already-synchronized names; a type
        // with none receives an empty set.
        for (TrackedObjectType objectType : objectTypesToSynchronize) {
            trackedObjectsSynchronizationFilter.setAlreadySynchronizedTrackedObjectNames(
                objectTypeToAlreadySynchronizedObjectNamesMap.getOrDefault(objectType, new HashSet<>()),
                objectType
            );
        }

        // The result order follows the HashSet and is not stable.
        return new ArrayList<>(objectTypesToSynchronize);
    }

    /**
     * Rewrites the Git settings file after a run: packages that still exist and then artifacts
     * that still exist are added, and packages and artifacts flagged as deleted are collected from
     * both queries and removed in one last call. Objects in test packages are excluded by the
     * query helper.
     */
    public void updateSettingsIrtGradleFileInGitRepository(String synchronizationId, Git git, Agent agent) throws IOException {
        boolean batchMode = true;

        IMap<String, CttSynchronizationResult> cttSynchronizationResultMap = hazelcastInstance.getMap("cttAgentSynchronizationResults");
        CttSynchronizationResult synchronizationResult = cttSynchronizationResultMap.get(synchronizationId);

        List<TrackedObject> deletedObjects = new ArrayList<>();
        List<TrackedObject> packages = getObjectsForUpdatingSettingIrtGradleFile(
            synchronizationResult,
            Collections.singleton(TrackedObjectType.PACKAGE),
            agent,
            true
        );
        Set<String> newPackageNames = new HashSet<>();
        for (TrackedObject packageObject : packages) {
            if (packageObject.isDeleted()) {
                deletedObjects.add(packageObject);
            } else {
                newPackageNames.add(packageObject.getName());
            }
        }

        // Every settings-file call works on the repository's working-tree directory.
        Path gitRepositoryPath = Paths.get(git.getRepository().getWorkTree().getPath());
        cpiGitRepositoryManagementService.addPackagesToSettingIrtGradleFile(newPackageNames, gitRepositoryPath);

        // Only types that can live in Git and were synchronized in this run are queried; if the
        // intersection is empty, the artifact query gets an empty type list.
        Set<TrackedObjectType> objectTypes = SetUtils.intersection(
            TrackedObjectType.getCpiObjectTypesWhichCanBeUsedInGitRepository(),
            synchronizationResult.getSynchronizedObjectTypes()
        );
        List<TrackedObject> artifacts = getObjectsForUpdatingSettingIrtGradleFile(synchronizationResult, objectTypes, agent, true);
        List<TrackedObject> newArtifacts = new ArrayList<>();
        for (TrackedObject artifact : artifacts) {
            if (artifact.isDeleted()) {
                deletedObjects.add(artifact);
            } else {
                newArtifacts.add(artifact);
            }
        }
        cpiGitRepositoryManagementService.addArtifactsToSettingIrtGradleFile(newArtifacts, gitRepositoryPath);

        cpiGitRepositoryManagementService.deletePackagesAndArtifactsFromSettingIrtGradleFile(gitRepositoryPath, deletedObjects);
    }

    @Deprecated
    private void deleteOldArtifactFolderFromGitRepository(TrackedObject oldTrackedObjectVersion, Agent agent, Git git, boolean initializeGitRepository) {
        if (git != null && initializeGitRepository) {
            if (oldTrackedObjectVersion != null && TrackedObjectType.getCpiRuntimeArtifactTypes().contains(oldTrackedObjectVersion.getObjectType())) {
                cpiGitRepositoryManagementService.deleteOldArtifactFolderFromGitRepository(
                    git,
                    oldTrackedObjectVersion,
                    agent
                );
            }
        }
    }

    /**
     * Downloads one object and wraps it in the model class for its type, recording download time
     * in nanoseconds. Additional attributes are fetched only for IFlows and value mappings and are
     * null otherwise. Packages and file documents are addressed by name, runtime artifacts by
     * package external id and object external id, and URL documents by the URL stored in the
     * additional data. The nine listed types are supported; any other type throws
     * IllegalArgumentException.
     */
    private LoadedCpiObjectResult loadCpiObject(Agent agent, String externalPackageId, TrackedObject trackedObject) {
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        AdditionalAttributes additionalAttributes = null;
        long downloadTime;
        byte[] cpiObject;
        CpiObjectModel cpiObjectModel;
        switch (trackedObject.getObjectType()) {
            case PACKAGE:
                long startTime = System.nanoTime();
                cpiObject = integrationPackageClient.downloadPackage(requestContext, trackedObject.getName());
                downloadTime = System.nanoTime() - startTime;
                cpiObjectModel = PackageModel.create(trackedObject.getName(), cpiObject);
                break;
            case CPI_IFLOW:
                startTime = System.nanoTime();
                // Download time covers only the artifact download; the later attributes call is
                // not included.
                cpiObject = cpiRuntimeArtifactClient.downloadArtifact(requestContext, externalPackageId, trackedObject.getExternalId());
                downloadTime = System.nanoTime() - startTime;
                additionalAttributes = cpiRuntimeArtifactClient.getArtifactAdditionalAttributes(externalPackageId, trackedObject.getExternalId(), requestContext);
                cpiObjectModel = IFlowModel.create(trackedObject.getName(), cpiObject);
                break;
            case VALUE_MAPPING:
                startTime = System.nanoTime();
                cpiObject = cpiRuntimeArtifactClient.downloadArtifact(requestContext, externalPackageId, trackedObject.getExternalId());
                downloadTime = System.nanoTime() - startTime;
                additionalAttributes = cpiRuntimeArtifactClient.getArtifactAdditionalAttributes(externalPackageId, trackedObject.getExternalId(), requestContext);
                cpiObjectModel = ValueMappingModel.create(trackedObject.getName(), cpiObject);
                break;
            case SCRIPT_COLLECTION:
                startTime = System.nanoTime();
                cpiObject = cpiRuntimeArtifactClient.downloadArtifact(requestContext, externalPackageId, trackedObject.getExternalId());
                downloadTime = System.nanoTime() - startTime;
                cpiObjectModel = ScriptCollectionModel.create(trackedObject.getName(), cpiObject);
                break;
            case CPI_MESSAGE_MAPPING:
                startTime = System.nanoTime();
                cpiObject = cpiRuntimeArtifactClient.downloadArtifact(requestContext, externalPackageId, trackedObject.getExternalId());
                downloadTime = System.nanoTime() - startTime;
                cpiObjectModel = CpiMessageMappingModel.create(trackedObject.getName(), cpiObject);
                break;
            case CPI_FUNCTION_LIBRARIES:
                startTime = System.nanoTime();
                cpiObject = cpiRuntimeArtifactClient.downloadArtifact(requestContext, externalPackageId, trackedObject.getExternalId());
                downloadTime = System.nanoTime() - startTime;
                cpiObjectModel = CpiFunctionLibrariesModel.create(trackedObject.getName(), cpiObject);
                break;
            case CPI_IMPORTED_ARCHIVES:
                startTime = System.nanoTime();
                cpiObject = cpiRuntimeArtifactClient.downloadArtifact(requestContext, externalPackageId, trackedObject.getExternalId());
                downloadTime = System.nanoTime() - startTime;
                cpiObjectModel = CpiImportedArchivesModel.create(trackedObject.getName(), cpiObject);
                break;
            case FILE_DOCUMENT:
                startTime = System.nanoTime();
                cpiObject = cpiIntegrationDocumentClient.downloadFileDocument(requestContext, trackedObject.getName());
                downloadTime = System.nanoTime() - startTime;
                // The file name stored in the additional data is passed to the model along with
                // the bytes.
                String fileName = trackedObject.getDeserializedAdditionalData().getFileName();
                cpiObjectModel = CpiFileDocumentModel.create(trackedObject.getName(), cpiObject, fileName);
                break;
            case URL_DOCUMENT:
                startTime = System.nanoTime();
                // Timing starts before the URL is read from the additional data, so that read is
                // included in the download time.
                String documentUrl = trackedObject.getDeserializedAdditionalData().getUrl();
                cpiObject = cpiIntegrationDocumentClient.downloadUrlDocument(documentUrl);
                downloadTime = System.nanoTime() - startTime;
                cpiObjectModel = CpiUrlDocumentModel.create(trackedObject.getName(), cpiObject);
                break;
            default:
                throw new IllegalArgumentException("Unexpected object type " + trackedObject.getObjectType());
        }

        // Thresholds are binary megabytes: 52,428,800, 10,485,760 and 1,048,576 bytes. Only the
        // highest matching message is logged, so an object of 12 MiB logs the 10Mb line; objects
        // of 1 MiB or less are not logged.
        if (cpiObject.length > 50 * 1024 * 1024) {
            log.info("CPI object with type {} larger than 50Mb was found.", trackedObject.getObjectType());
        } else if (cpiObject.length > 10 * 1024 * 1024) {
            log.info("CPI object with type {} larger than 10Mb was found.", trackedObject.getObjectType());
        } else if (cpiObject.length > 1024 * 1024) {
            log.info("CPI object with type {} larger than 1Mb was found.", trackedObject.getObjectType());
        }

        LoadedCpiObjectResult loadedCpiObjectResult = new LoadedCpiObjectResult();
        loadedCpiObjectResult.setDownloadTime(downloadTime);
        loadedCpiObjectResult.setCpiObjectModel(cpiObjectModel);
        loadedCpiObjectResult.setAdditionalAttributes(additionalAttributes);

        return loadedCpiObjectResult;
    }

    /**
     * Parses the IFlow BPMN model and copies sender and receiver metadata, finishing step ids,
     * step id to name map, send step ids, the parallel multicast flag and the migration vendor
     * into the additional data without serializing it; callers serialize afterwards. Non-IFlow
     * models are ignored.
     */
    private void enrichIflowPropertiesBasedOnBpmnModel(TrackedObject trackedObject, CpiObjectModel cpiObjectModel) {
        if (cpiObjectModel instanceof IFlowModel iFlowModel) {
            try {
                IFlowModelFiles iFlowModelFiles = iFlowModel.getIFlowModelFiles();
                ParsedIFlowData parsedIFlowData = IFlowModelParser.parseIFlow(iFlowModelFiles.getBpmnModel(), iFlowModel.getTechnicalName());
                trackedObject.getDeserializedAdditionalData().setSenderMetadataList(parsedIFlowData.getSenderMetadataList());
                trackedObject.getDeserializedAdditionalData().setReceiverMetadataList(parsedIFlowData.getReceiverMetadataList());
                trackedObject.getDeserializedAdditionalData().setFinishingModelStepIds(parsedIFlowData.getFinishingModelStepIds());
                trackedObject.getDeserializedAdditionalData().setModelStepIdToName(parsedIFlowData.getModelStepIdToName());
                trackedObject.getDeserializedAdditionalData().setSendStepIds(parsedIFlowData.getSendStepIds());
                trackedObject.getDeserializedAdditionalData().setHasParallelMulticastAndNotUpdatedManuallyYet(parsedIFlowData.isHasParallelMulticastAndNotUpdatedManuallyYet());
                trackedObject.getDeserializedAdditionalData().setMigrationVendor(MigrationVendor.defineBasedOnMetainfoFile(iFlowModelFiles.getMetainfoContent()));
            } catch (Exception ex) {
                // The message names the object and its software component so the failing IFlow can
                // be found in the log or the thrown exception.
                String errorMessage = String.format("Can't enrich IFlow properties based on bpmn model for %s (%s): ", trackedObject.getName(), trackedObject.getSwcName());

                // With the default configuration the failure propagates and stops this object's
                // synchronization; otherwise fields set before the failure stay and the rest keep
                // their old values.
                if (requireValidBpmnIflowModelDuringSynchronization) {
                    throw new ApplicationException(errorMessage, ex);
                }

                log.error(errorMessage, ex);
            }
        }
    }

    /**
     * Refreshes an unchanged object's stored row and writes it only when its serialized additional
     * data or its version string changed. On a forced run cpiObjectModel must be non-null;
     * syncCpiObject guarantees this by loading the model whenever the forced flag is set.
     */
    private void updateIfNecessary(TrackedObject oldTrackedObjectVersion,
                                   TrackedObject newTrackedObjectVersion,
                                   CttSynchronizationResult synchronizationResult,
                                   List<IntegrationContent> integrationRuntimeArtifacts,
                                   List<CpiExternalConfiguration> cpiExternalConfigurationList,
                                   Agent agent,
                                   CpiObjectModel cpiObjectModel,
                                   boolean batchMode) {
        // Snapshot of the serialized form before any change; comparing it with the form after
        // re-serializing detects whether a database update is needed.
        String oldTrackedObjectVersionAdditionalDataBeforeModifications = oldTrackedObjectVersion.getAdditionalData();

        updateAdditionalDataRelatedToRunTimeLocationId(oldTrackedObjectVersion, cpiExternalConfigurationList);

        updateAdditionalDataRelatedToRuntimeArtifacts(
            agent,
            oldTrackedObjectVersion,
            integrationRuntimeArtifacts,
            synchronizationResult.isInitializeExternalizedParametersOfDeployedIFlows(),
            batchMode
        );

        // Attributes, BPMN properties, fingerprint, archive blob, description and tags are
        // recomputed only on a forced run; otherwise only runtime data is refreshed.
        if (synchronizationResult.isSynchronizeTrackedObjectsForcibly()) {
            updateAdditionalAttributesIfNeeds(agent, oldTrackedObjectVersion);

            enrichIflowPropertiesBasedOnBpmnModel(oldTrackedObjectVersion, cpiObjectModel);

            oldTrackedObjectVersion.getDeserializedAdditionalData().setFingerprint(cpiObjectModel.calculateFingerprint());

            if (TrackedObjectType.getCpiObjectWithArchiveTypes().contains(newTrackedObjectVersion.getObjectType())) {
                // An archive blob is created only when the stored version has none, so repeated
                // forced runs do not add archives.
                if (oldTrackedObjectVersion.getDeserializedAdditionalData().getCpiArtifactArchiveId() == null) {
                    BlobStoreEntry cpiArtifactArchive = CpiTrackedObjectsFactory.createBlobStoreEntryForCpiArtifactArchive(cpiObjectModel, agent.getOrganizationId());
                    oldTrackedObjectVersion.getDeserializedAdditionalData().setCpiArtifactArchiveId(cpiArtifactArchive.getId());
                    blobStoreEntryDao.insert(cpiArtifactArchive, batchMode);
                    cpiArtifactArchive.clearPayload();
                }

                oldTrackedObjectVersion.getDeserializedAdditionalData().setArtifactDescription(
                    newTrackedObjectVersion.getDeserializedAdditionalData().getArtifactDescription()
                );
            }

            // Tags are fetched only when the stored version has none and the new version names a
            // package.
            if (!Optional.ofNullable(oldTrackedObjectVersion.getDeserializedAdditionalData().getCustomTags()).isPresent() &&
                StringUtils.isNotEmpty(newTrackedObjectVersion.getDeserializedAdditionalData().getPackageTechnicalName())) {
                oldTrackedObjectVersion.getDeserializedAdditionalData().setCustomTags(customTagsRetriever.getCustomTags(
                        newTrackedObjectVersion.getDeserializedAdditionalData().getPackageTechnicalName(), agent
                    )
                );
            }
            // The new version's data is merged in last, after the fields above were set on the old
            // version.
            oldTrackedObjectVersion.getDeserializedAdditionalData().mergeAdditionalData(newTrackedObjectVersion.getDeserializedAdditionalData());
        }
        oldTrackedObjectVersion.serializeAdditionalData();
        boolean objectHasBeenChanged = !oldTrackedObjectVersionAdditionalDataBeforeModifications.equals(oldTrackedObjectVersion.getAdditionalData());

        // An empty or null new version string never replaces the stored one. Example: stored
        // "1.0.1" and new "1.0.2" update the row even when the additional data is unchanged;
        // stored "1.0.1" and new "" do not.
        if (!Objects.equals(oldTrackedObjectVersion.getVersion(), newTrackedObjectVersion.getVersion())
            && StringUtils.isNotEmpty(newTrackedObjectVersion.getVersion())) {
            log.debug(
                "Update version for tracked object {} forcibly. Old: {}, new: {}",
                oldTrackedObjectVersion.getName(),
                oldTrackedObjectVersion.getVersion(),
                newTrackedObjectVersion.getVersion()
            );
            oldTrackedObjectVersion.setVersion(newTrackedObjectVersion.getVersion());
            objectHasBeenChanged = true;
        }

        if (objectHasBeenChanged) {
            trackedObjectDao.update(oldTrackedObjectVersion, batchMode);
            log.debug("Update latest version of {} {} forcibly", oldTrackedObjectVersion.getObjectType().getTitle(), oldTrackedObjectVersion.getName());
        }
    }


    /**
     * Only the function-libraries oid is compared for resources; the row is re-serialized and
     * written only when that oid differs, with null and null counting as equal.
     */
    private void updateCpiResourceIfNecessary(TrackedObject oldTrackedObjectVersion, TrackedObject newTrackedObjectVersion, boolean batchMode) {


        boolean objectHasBeenChanged = false;

        if (!Objects.equals(oldTrackedObjectVersion.getDeserializedAdditionalData().getCpiFunctionLibrariesOid(), newTrackedObjectVersion.getDeserializedAdditionalData().getCpiFunctionLibrariesOid())) {
            oldTrackedObjectVersion.getDeserializedAdditionalData().setCpiFunctionLibrariesOid(newTrackedObjectVersion.getDeserializedAdditionalData().getCpiFunctionLibrariesOid());
            objectHasBeenChanged = true;
        }

        if (objectHasBeenChanged) {
            oldTrackedObjectVersion.serializeAdditionalData();
            trackedObjectDao.update(oldTrackedObjectVersion, batchMode);
        }
    }

    /**
     * Finds the latest versions of the given types for this agent that the settings file must
     * reflect, then drops objects belonging to test packages: by the object's own name for
     * packages and by the package technical name for other types.
     */
    private List<TrackedObject> getObjectsForUpdatingSettingIrtGradleFile(CttSynchronizationResult synchronizationResult,
                                                                          Set<TrackedObjectType> objectTypes,
                                                                          Agent agent,
                                                                          boolean batchMode) {
        TrackedObjectSearchCriteria searchCriteria = TrackedObjectSearchCriteria.builder(
                synchronizationResult.getOrganizationId()
            )
            .objectTypes(new ArrayList<>(objectTypes))
            .agentId(agent.getId())
            .isLastObjects(true)
            .build();
        // While initializing, every group processed in this run is queried, so existing objects
        // are included; otherwise only objects created or deleted in this run are queried. Either
        // way, each type's title must be present in the run's objects info.
        if (synchronizationResult.isInitializeGitRepository()) {
            Set<String> groupIds = new HashSet<>();
            for (TrackedObjectType objectType : objectTypes) {
                groupIds.addAll(synchronizationResult.getObjectsInfo().get(objectType.getTitle()).getProcessedGroupIds());
            }
            searchCriteria.setGroupIds(new ArrayList<>(groupIds));
        } else {
            Set<String> objectIds = new HashSet<>();
            for (TrackedObjectType objectType : objectTypes) {
                objectIds.addAll(synchronizationResult.getObjectsInfo().get(objectType.getTitle()).getCreatedObjectIds());
                objectIds.addAll(synchronizationResult.getObjectsInfo().get(objectType.getTitle()).getDeletedObjectIds());
            }
            searchCriteria.setTrackedObjectIds(new ArrayList<>(objectIds));
        }

        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(searchCriteria, batchMode);

        List<TrackedObject> filteredTrackedObjects = trackedObjects.stream().filter(trackedObject -> {
            if (TrackedObjectType.PACKAGE.equals(trackedObject.getObjectType())) {
                return !CpiIntegrationConstants.isIrtTestPackage(trackedObject.getName());
            } else {
                return !CpiIntegrationConstants.isIrtTestPackage(trackedObject.getDeserializedAdditionalData().getPackageTechnicalName());
            }
        }).collect(Collectors.toList());

        return filteredTrackedObjects;
    }

    /**
     * Copies the deployed state of the tracked object's runtime artifact into its additional data,
     * or clears it when no deployed artifact matches. A match needs the same id as the object's
     * name, a runtime type that maps to the object's type, and the same runtime location id, where
     * null matches null. Only the first match is used. The deployment handler is called for every
     * object, matched or not. Nothing is serialized here.
     */
    private void updateAdditionalDataRelatedToRuntimeArtifacts(
        Agent agent,
        TrackedObject trackedObject,
        List<IntegrationContent> integrationRuntimeArtifacts,
        boolean initializeExternalizedParametersOfDeployedIFlows,
        boolean batchMode) {

        TrackedObject.AdditionalData additionalData = trackedObject.getDeserializedAdditionalData();

        Optional<IntegrationContent> integrationContentOpt = integrationRuntimeArtifacts.stream()
            .filter(
                integrationRuntimeArtifact -> integrationRuntimeArtifact.getId().equals(trackedObject.getName())
                    && TrackedObjectType.fromCpiRuntimeArtifactType(integrationRuntimeArtifact.getType())
                    .map(runtimeArtifactObjectType -> runtimeArtifactObjectType == trackedObject.getObjectType())
                    .orElse(false)
            )
            .filter(integrationRuntimeArtifact ->
                Objects.equals(integrationRuntimeArtifact.getRuntimeLocationId(), trackedObject.getDeserializedAdditionalData().getRuntimeLocationId())
            )
            .findFirst();

        if (integrationContentOpt.isPresent()) {
            IntegrationContent integrationContent = integrationContentOpt.get();

            // Empty strings from the runtime are stored as null, so an absent value and an empty
            // one look the same afterwards.
            String runtimeArtifactVersion = StringUtils.isNotEmpty(integrationContent.getVersion()) ? integrationContent.getVersion() : null;
            additionalData.setRuntimeArtifactVersion(runtimeArtifactVersion);

            additionalData.setRuntimeArtifactId(integrationContent.getExternalId());

            String status = StringUtils.isNotEmpty(integrationContent.getStatus()) ? integrationContent.getStatus() : null;
            additionalData.setRuntimeStatus(status);

            String deployedBy = StringUtils.isNotEmpty(integrationContent.getDeployedBy()) ? integrationContent.getDeployedBy() : null;
            Date deployedOn = Optional.ofNullable(integrationContent.getDeployedOn()).isPresent() ? integrationContent.getDeployedOn() : null;

            if (additionalData.getDeployedBy() != null && additionalData.getDeployedBy().contains("from Garravan Tool")) {
                // Reached only when the stored deployedBy carries the "from Garravan Tool" marker;
                // that marker and its deployedOn are kept unless the runtime reports a different
                // deployedOn, in which case both fields take the runtime values. deployedOn is
                // dereferenced here, so a marked entry with a null deployedOn throws.
                if (!additionalData.getDeployedOn().equals(deployedOn)) {
                    additionalData.setDeployedOn(deployedOn);
                    additionalData.setDeployedBy(deployedBy);
                }
            } else {
                additionalData.setDeployedBy(deployedBy);
                additionalData.setDeployedOn(deployedOn);
            }

            // A matched deployed artifact means the object is deployed, so any earlier
            // undeployment record is cleared.
            additionalData.setUndeployedBy(null);
            additionalData.setUndeployedOn(null);

            // Externalized parameters are read only for IFlows and only when the run asks for it,
            // using a request context bound to the object's runtime location.
            if (initializeExternalizedParametersOfDeployedIFlows && trackedObject.getObjectType() == TrackedObjectType.CPI_IFLOW) {
                RequestContext requestContext = requestContextCreationService.createRequestContext(
                    agent,
                    additionalData.getRuntimeLocationId()
                );

                try {
                    List<CpiExternalConfiguration> deployedArtifactExternalizedProperties =
                        cpiIntegrationFlowExternalConfigurationsClient.getDeployedArtifactExternalizedProperties(
                            requestContext,
                            additionalData.getRuntimeArtifactId()
                        );
                    additionalData.setDeployedArtifactExternalizedProperties(deployedArtifactExternalizedProperties);
                } catch (Exception ex) {
                    log.warn("Can't getDeployedArtifactExternalizedProperties: ", ex);
                }
            }
        } else {
            clearRuntimeArtifactProperties(additionalData);
        }

        // Runs after the runtime fields are set, so the handler sees the refreshed deployment
        // state.
        objectVersionChangedByGarravanHandler.checkAndUpdateDeploymentInfoIfDeploymentWasTriggeredFromGarravanTool(trackedObject, batchMode);
    }

    /**
     * Clears runtime version, id, status, deployment user and time, and externalized properties;
     * undeployment fields are left as they were.
     */
    private void clearRuntimeArtifactProperties(TrackedObject.AdditionalData additionalData) {
        additionalData.setRuntimeArtifactVersion(null);
        additionalData.setRuntimeArtifactId(null);
        additionalData.setRuntimeStatus(null);
        additionalData.setDeployedBy(null);
        additionalData.setDeployedOn(null);
        additionalData.setDeployedArtifactExternalizedProperties(null);
    }

    /**
     * Reloads additional attributes from the tenant for IFlows and value mappings, addressed by
     * the stored package external id and object external id; other types are left unchanged.
     */
    private void updateAdditionalAttributesIfNeeds(Agent agent, TrackedObject oldTrackedObjectVersion) {
        if (!List.of(TrackedObjectType.CPI_IFLOW, TrackedObjectType.VALUE_MAPPING).contains(oldTrackedObjectVersion.getObjectType())) {
            return;
        }
        AdditionalAttributes additionalAttributes = cpiRuntimeArtifactClient.getArtifactAdditionalAttributes(
            oldTrackedObjectVersion.getDeserializedAdditionalData().getPackageExternalId(),
            oldTrackedObjectVersion.getExternalId(),
            requestContextCreationService.createRequestContext(agent)
        );
        oldTrackedObjectVersion.getDeserializedAdditionalData().setAdditionalAttributes(additionalAttributes);
    }

    /**
     * Fetches the resource and reference lists of an artifact, converting the object type to the
     * client's artifact type by enum name.
     */
    private ArtifactResources loadArtifactResources(Agent agent, String externalPackageId, TrackedObject trackedObject) {
        log.debug(
            "#loadArtifactResources: agent={}, externalPackageId={}, objectType={}, objectName={}, objectExternalId={}",
            agent.getSystemId(),
            externalPackageId,
            trackedObject.getObjectType(),
            trackedObject.getName(),
            trackedObject.getExternalId()
        );
        ArtifactResources resources = artifactResourcesClient.getArtifactResources(
            requestContextCreationService.createRequestContext(agent),
            externalPackageId,
            trackedObject.getExternalId(),
            CpiArtifactType.fromTrackedObjectType(trackedObject.getObjectType().name())
        );
        if (TrackedObjectType.CPI_MESSAGE_MAPPING.equals(trackedObject.getObjectType())) {
            // leave out the message mapping's own .mmap resource
            resources.setResourceList(
                resources.getResourceList().stream().filter(resource -> !resource.getResourceExtension().equals("mmap")).collect(Collectors.toList())
            );
        }
        return resources;
    }

    /**
     * Replaces the stored references with those from the tenant, mapped field by field into
     * CpiArtifactReference. A LinkedHashSet keeps the tenant's order and drops references that are
     * equal. A null list leaves the previously stored references unchanged, while an empty list
     * clears them.
     */
    private void enrichTrackedObjectWithCpiArtifactReferences(TrackedObject newTrackedObjectVersion, ArtifactResources artifactResources) {
        if (artifactResources.getReferenceList() == null) {
            return;
        }

        newTrackedObjectVersion.getDeserializedAdditionalData().setArtifactReferences(
            artifactResources.getReferenceList()
                .stream()
                .map(reference -> new ModelMapper().map(reference, CpiArtifactReference.class))
                .collect(Collectors.toCollection(LinkedHashSet::new))
        );
    }

    /**
     * Sets the runtime location id for IFlows from the first SAP_ProfileId parameter whose value
     * is not "iflmap"; other types are left unchanged. For IFlows the id is always overwritten, so
     * an empty configuration list, a missing parameter or only "iflmap" values store null.
     */
    private void updateAdditionalDataRelatedToRunTimeLocationId(TrackedObject trackedObject, List<CpiExternalConfiguration> cpiExternalConfigurationList) {
        log.trace("#updateAdditionalDataRelatedToRunTimeLocationId: trackedObject={}", trackedObject);

        if (TrackedObjectType.CPI_IFLOW != trackedObject.getObjectType()) {
            return;
        }

        String runtimeLocationId = null;

        if (CollectionUtils.isNotEmpty(cpiExternalConfigurationList)) {
            runtimeLocationId = cpiExternalConfigurationList.stream()
                .filter(cpiConfiguration -> "SAP_ProfileId".equals(cpiConfiguration.getParameterKey()))
                .filter(cpiConfiguration -> !"iflmap".equals(cpiConfiguration.getParameterValue()))
                .findFirst()
                .map(configuration -> edgeIntegrationCellService.extractRuntimeLocationIdFromProfileParameter(configuration.getParameterValue()))
                .orElse(null);

            if (StringUtils.isNotBlank(runtimeLocationId)) {
                log.debug(
                    "Resolved runtime location id {} for IFlow {} from package {}",
                    runtimeLocationId,
                    trackedObject.getName(),
                    trackedObject.getSwcName()
                );
            }
        }
        trackedObject.getDeserializedAdditionalData().setRuntimeLocationId(runtimeLocationId);
    }
}

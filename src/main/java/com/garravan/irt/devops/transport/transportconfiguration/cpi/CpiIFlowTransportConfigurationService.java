/*
 * Builds, validates and records transport configurations for Cloud Integration iflows by
 * overriding the hooks of CommonTransportConfigurationService. getCurrentTransportConfiguration
 * loads the landscape and the latest iflow version and has the parent build the configuration from
 * the iflow's externalized parameters. It then applies the replacement strategy and attaches
 * security content information per landscape item. Parameters arrive as lists of
 * CpiExternalConfiguration, from the database or live from an agent, and
 * fetchActualTransportConfigurationParameters turns them into metadata-value pairs.
 * createTransportConfigurationTrackedObjectIfNecessary keeps a versioned history of each
 * configuration as a separate tracked object.
 */
package com.garravan.irt.devops.transport.transportconfiguration.cpi;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.commons.Utils;
import com.garravan.integration.cpi.client.CpiIntegrationFlowExternalConfigurationsClient;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.IFlowConfigurationRetrieverFacade;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.ParsedIFlowData;
import com.garravan.irt.common.model.SecurityContentReference;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.cpiobjectmodel.ReceiverMetadata;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.transport.CpiIflowTransportConfigurationData;
import com.garravan.irt.common.model.transport.TransportConfiguration;
import com.garravan.irt.common.model.transport.TransportConfigurationData;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterData;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterMetadata;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterMetadataAndValue;
import com.garravan.irt.common.model.transport.TransportConfigurationValidationError;
import com.garravan.irt.common.model.util.IFlowModelParser;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectNameMappingDao;
import com.garravan.irt.dao.daowrapper.TransportConfigurationDao;
import com.garravan.irt.dao.initialization.TrackedObjectModelInitializationService;
import com.garravan.irt.dao.service.LandscapeSearchService;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.devops.transport.cpi.CpiSecurityContentReferenceService;
import com.garravan.irt.devops.transport.dto.CurrentTransportConfiguration;
import com.garravan.irt.devops.transport.dto.SecurityContentReferenceStorage;
import com.garravan.irt.devops.transport.dto.TransportConfigurationObjectMetadata;
import com.garravan.irt.devops.transport.dto.TransportConfigurationParameterMetadataCreatorInputData;
import com.garravan.irt.devops.transport.transportconfiguration.CommonTransportConfigurationService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Transport configuration of Cloud Integration iflows: the externalized parameters of the iflow,
 * with a value per landscape item, and the security content the iflow needs on each system.
 */
@Slf4j
@Service
public class CpiIFlowTransportConfigurationService extends CommonTransportConfigurationService {

    private final TrackedObjectSearchService trackedObjectSearchService;
    private final IFlowConfigurationRetrieverFacade iFlowConfigurationRetrieverFacade;
    private final CpiIntegrationFlowExternalConfigurationsClient cpiIntegrationFlowExternalConfigurationsClient;
    private final RequestContextCreationService requestContextCreationService;
    private final CpiSecurityContentReferenceService cpiSecurityContentReferenceService;

    @SuppressWarnings("java:S107")
    public CpiIFlowTransportConfigurationService(
        TrackedObjectModelInitializationService trackedObjectModelInitializationService,
        TrackedObjectDao trackedObjectDao,
        BlobStoreEntryDao blobStoreEntryDao,
        TransportConfigurationDao transportConfigurationDao,
        TrackedObjectNameMappingDao trackedObjectNameMappingDao,
        AgentDao agentDao,
        LandscapeSearchService landscapeSearchService,
        @Qualifier("jsonObjectMapper") ObjectMapper jsonObjectMapper,
        @Value("${report.url}") String serverUrl,
        @Value("${irt.devops.trim-parameters-in-transport-configuration:true}") boolean trimParametersInTransportConfiguration,
        TrackedObjectSearchService trackedObjectSearchService,
        IFlowConfigurationRetrieverFacade iFlowConfigurationRetrieverFacade,
        CpiIntegrationFlowExternalConfigurationsClient cpiIntegrationFlowExternalConfigurationsClient,
        RequestContextCreationService requestContextCreationService,
        CpiSecurityContentReferenceService cpiSecurityContentReferenceService
    ) {
        super(trackedObjectModelInitializationService, trackedObjectDao, blobStoreEntryDao, transportConfigurationDao,
            trackedObjectNameMappingDao, agentDao, landscapeSearchService, jsonObjectMapper, serverUrl, trimParametersInTransportConfiguration);
        this.trackedObjectSearchService = trackedObjectSearchService;
        this.iFlowConfigurationRetrieverFacade = iFlowConfigurationRetrieverFacade;
        this.cpiIntegrationFlowExternalConfigurationsClient = cpiIntegrationFlowExternalConfigurationsClient;
        this.requestContextCreationService = requestContextCreationService;
        this.cpiSecurityContentReferenceService = cpiSecurityContentReferenceService;
    }

    @Override
    public List<TrackedObjectType> relatedObjectTypes() {
        return Collections.singletonList(TrackedObjectType.CPI_IFLOW);
    }

    @Override
    public CurrentTransportConfiguration getCurrentTransportConfiguration(
        String landscapeId, String trackedObjectId, List<String> landscapeItemIdsProjection, String organizationId, boolean batchMode
    ) {
        Landscape landscape = landscapeSearchService.getLandscapeByIdAndOrganizationId(landscapeId, organizationId, batchMode);
        TrackedObject sourceIFlow = trackedObjectSearchService.getObjectByIdAndOrganizationId(trackedObjectId, organizationId, batchMode);
        // Only the latest version can be built. The IllegalArgumentException thrown here is the
        // one TransportConfigurationSimpleService.loadCurrentIfPossible turns into null.
        if (sourceIFlow.getNextVersionId() != null) {
            throw new IllegalArgumentException("It is not possible to build Transport Configuration for not the latest version");
        }
        CurrentTransportConfiguration currentTransportConfiguration = buildCurrentTransportConfiguration(
            landscape,
            sourceIFlow,
            getObjectWhichContainsParameters(sourceIFlow, batchMode),
            landscapeItemIdsProjection,
            getParameterMetadataCreator(sourceIFlow),
            batchMode
        );
        // Replacement runs on the built parameters before security content is resolved, so
        // credential values read afterwards are the replaced ones.
        applyReplacementStrategy(landscape, currentTransportConfiguration);
        enrichTransportConfigurationSecurityContentReferencesInfo(
            currentTransportConfiguration,
            landscape,
            sourceIFlow,
            landscapeItemIdsProjection != null ? landscapeItemIdsProjection : landscape.getLandscapeItems().stream().map(AbstractEntity::getId).toList(),
            batchMode
        );
        return currentTransportConfiguration;
    }

    @Override
    public Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata> getParameterMetadataCreator(TrackedObject sourceObject) {
        // Metadata carries only the parameter name, and the source object is not consulted.
        return inputData -> new TransportConfigurationParameterMetadata(inputData.getParameterName());
    }

    /**
     * The source name is returned unchanged for any pair of systems and any object type.
     */
    @Override
    public String determineTargetTrackedObjectName(
        String sourceSystemId, String targetSystemId, String sourceTrackedObjectName, TrackedObjectType objectType, String organizationId, boolean batchMode
    ) {
        // The landscape's mapping rules rename iflows per landscape item; between two bare systems
        // the name stays.
        return sourceTrackedObjectName;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<TransportConfigurationParameterMetadataAndValue> fetchActualTransportConfigurationParameters(
        Object objectWhichContainsParameters,
        Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata> transportConfigurationParameterMetadataCreator
    ) {
        List<TransportConfigurationParameterMetadataAndValue> parameters = new ArrayList<>();
        // No parameter source yields an empty list rather than an error.
        if (objectWhichContainsParameters == null) {
            return parameters;
        }
        // The unchecked cast assumes the list type returned by getObjectWhichContainsParameters
        // and its agent variant.
        for (CpiExternalConfiguration configuration : (List<CpiExternalConfiguration>) objectWhichContainsParameters) {
            parameters.add(new TransportConfigurationParameterMetadataAndValue(
                transportConfigurationParameterMetadataCreator.apply(TransportConfigurationParameterMetadataCreatorInputData.createForIFlow(configuration.getParameterKey())),
                configuration.getParameterValue()
            ));
        }
        return parameters;
    }

    @Override
    public List<CpiExternalConfiguration> getObjectWhichContainsParameters(TrackedObject iFlow, boolean batchMode) {
        // An iflow without a configuration object has no externalized parameters, so an empty list
        // is returned.
        TrackedObject iFlowConfiguration = trackedObjectSearchService.getIFlowConfigurationTrackedObject(iFlow, batchMode);
        if (iFlowConfiguration == null) {
            return new ArrayList<>();
        }
        List<CpiExternalConfiguration> configurations = iFlowConfigurationRetrieverFacade.getIFlowExternalConfigurationsFromDB(iFlowConfiguration, batchMode);
        // Never returns null, so callers can iterate without checks.
        return configurations != null ? configurations : new ArrayList<>();
    }

    @Override
    public List<CpiExternalConfiguration> getObjectWhichContainsParametersFromAgentSystem(String objectName, Agent agent, boolean batchMode) {
        // Reads the externalized parameters live from the agent's system by iflow name.
        return cpiIntegrationFlowExternalConfigurationsClient.getCpiExternalConfigurations(requestContextCreationService.createRequestContext(agent), objectName);
    }

    @Override
    protected Object getObjectUsedToBuildObjectNamesMappingBetweenSystems(
        Landscape landscape,
        List<TransportConfigurationParameterMetadataAndValue> sourceLandscapeItemParameters,
        TransportConfigurationData existingTransportConfigurationData,
        List<String> landscapeItemIdsProjection,
        TrackedObject sourceTrackedObject,
        List<TransportConfigurationValidationError> transportConfigurationValidationErrors,
        boolean batchMode
    ) {
        // The iflow itself is the object from which names per system are derived.
        return sourceTrackedObject;
    }

    @Override
    protected Map<String, TransportConfigurationObjectMetadata> buildLandscapeItemToTransportConfigurationObjectMetadataMap(
        Landscape landscape, Object objectUsedToBuildObjectNamesMappingBetweenSystems, boolean batchMode
    ) {
        // This cast relies on getObjectUsedToBuildObjectNamesMappingBetweenSystems returning the
        // tracked object.
        TrackedObject sourceIFlow = (TrackedObject) objectUsedToBuildObjectNamesMappingBetweenSystems;
        Map<String, TransportConfigurationObjectMetadata> result = new LinkedHashMap<>();
        for (LandscapeItem landscapeItem : landscape.getLandscapeItems()) {
            String objectName = CpiTransportConfigurationUtils.createNewTechnicalName(sourceIFlow.getName(), landscapeItem, TrackedObjectType.CPI_IFLOW, landscape);
            // The lookup is by derived name on each item's own agent, and only the latest
            // non-deleted version is found.
            TrackedObject existing = trackedObjectSearchService.getLatestNotDeletedObjectByNameAndTypeAndAgentIdAndOrganizationIdAndReturnNullIfNotFound(
                objectName, TrackedObjectType.CPI_IFLOW, landscapeItem.getAgentId(), landscape.getOrganizationId());
            // When no iflow exists on that system, the group id is null and the exists flag is
            // false.
            result.put(landscapeItem.getId(), new TransportConfigurationObjectMetadata(objectName, existing != null ? existing.getGroupId() : null, existing != null));
        }
        return result;
    }

    /**
     * Every target needs a value of its own unless it inherits the source's.
     */
    @Override
    protected TransportConfigurationData buildTransportConfigurationData(
        Landscape landscape,
        List<TransportConfigurationParameterMetadataAndValue> sourceLandscapeItemParameters,
        Map<String, TransportConfigurationObjectMetadata> landscapeItemToTransportConfigurationObjectMetadataMap,
        Object objectUsedToBuildObjectNamesMappingBetweenSystems,
        TransportConfigurationData existingTransportConfigurationData,
        List<String> landscapeItemIdsProjection,
        TrackedObject sourceTrackedObject,
        List<TransportConfigurationValidationError> transportConfigurationValidationErrors,
        Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata> transportConfigurationParameterMetadataCreator,
        boolean batchMode
    ) {
        CpiIflowTransportConfigurationData data = new CpiIflowTransportConfigurationData();
        // Stays empty when there is no existing data or it is of another type, so each parameter
        // is built without earlier values.
        Map<String, TransportConfigurationParameterData> existingParameters = new LinkedHashMap<>();
        if (existingTransportConfigurationData instanceof CpiIflowTransportConfigurationData existingIflowData) {
            // A denied transport stays denied across rebuilds.
            data.setTransportDenied(existingIflowData.isTransportDenied());
            existingParameters = Utils.buildIdToObjectMap(
                existingIflowData.getExternalConfigurationParameters(),
                parameter -> parameter.getTransportConfigurationParameterMetadata().getParameterName()
            );
        }
        for (TransportConfigurationParameterMetadataAndValue sourceParameter : sourceLandscapeItemParameters) {
            // Earlier data is matched by parameter name. The predicate passed here is false for
            // every metadata.
            TransportConfigurationParameterData parameterData = buildParameterData(landscape, sourceParameter,
                existingParameters.get(sourceParameter.getTransportConfigurationParameterMetadata().getParameterName()),
                landscapeItemIdsProjection, sourceTrackedObject, metadata -> false, transportConfigurationValidationErrors);
            // Parameters follow the source order. Earlier parameters that the source no longer has
            // are not carried over.
            data.getExternalConfigurationParameters().add(parameterData);
        }
        return data;
    }

    @Override
    protected void enrichTransportConfigurationParameterEntryKeyWithLandscapeItemSystemDescription(TransportConfigurationData transportConfigurationData, Landscape landscape) {
        // Item ids are mapped to their landscape items so entry keys can be enriched with system
        // descriptions.
        enrichTransportConfigurationParameterDataList(
            Utils.buildMapFromList(landscape.getLandscapeItems(), AbstractEntity::getId, LandscapeItem::getSelf),
            ((CpiIflowTransportConfigurationData) transportConfigurationData).getExternalConfigurationParameters()
        );
    }

    /**
     * Externalized iflow parameters hold no secrets; secrets are security content objects of
     * their own.
     */
    @Override
    protected void encryptSecretParametersIfTransportConfigurationWasFound(
        TransportConfigurationData transportConfigurationData, LandscapeItem sourceLandscapeItem, TransportConfiguration foundTransportConfiguration
    ) {
        // Nothing is encrypted here; the call only logs at trace level.
        log.trace("No secret parameters in iflow configuration of landscape item {}", sourceLandscapeItem.getId());
    }

    @Override
    protected void encryptSecretParametersIfTransportConfigurationWasNotFound(TransportConfigurationData transportConfigurationData, LandscapeItem sourceLandscapeItem) {
        // Nothing is encrypted here either; the call only logs at trace level.
        log.trace("No secret parameters in iflow configuration of landscape item {}", sourceLandscapeItem.getId());
    }

    @Override
    protected List<TransportConfigurationParameterData> getParamsForReplacementStrategy(TransportConfigurationData transportConfigurationData) {
        // Returns the data's own list, so changes made through it change the data.
        return ((CpiIflowTransportConfigurationData) transportConfigurationData).getExternalConfigurationParameters();
    }

    /**
     * Only parameters the iflow externalizes can be configured.
     */
    @Override
    protected void validateTransportConfigurationData(Landscape landscape, TrackedObject trackedObject, TransportConfigurationData transportConfigurationData) {
        // Known keys are read from the database with batch mode off, whatever the caller's mode.
        Set<String> knownKeys = new LinkedHashSet<>();
        getObjectWhichContainsParameters(trackedObject, false).forEach(configuration -> knownKeys.add(configuration.getParameterKey()));
        for (TransportConfigurationParameterData parameter : getParamsForReplacementStrategy(transportConfigurationData)) {
            String name = parameter.getTransportConfigurationParameterMetadata().getParameterName();
            // The first unknown name throws. Known parameters that are absent from the data are
            // accepted.
            if (!knownKeys.contains(name)) {
                throw new ApplicationException(String.format("IFlow %s has no externalized parameter %s", trackedObject.getName(), name));
            }
        }
    }

    /**
     * Fills which security content the iflow refers to (fixed names in the iflow, and the
     * credential parameters per system) and what each system of the given items lacks.
     */
    public void enrichTransportConfigurationSecurityContentReferencesInfo(
        CurrentTransportConfiguration currentTransportConfiguration, Landscape landscape, TrackedObject sourceIFlow, List<String> landscapeItemIds, boolean batchMode
    ) {
        currentTransportConfiguration.setSimpleSecurityContentReferences(findFixedCredentialReferences(sourceIFlow, batchMode));
        // Credential parameters are those whose name contains "credential" in any case. For
        // example, "SenderCredential" matches.
        List<TransportConfigurationParameterData> credentialParameters = getParamsForReplacementStrategy(currentTransportConfiguration.getTransportConfigurationData()).stream()
            .filter(parameter -> StringUtils.containsIgnoreCase(parameter.getTransportConfigurationParameterMetadata().getParameterName(), "credential"))
            .toList();
        for (String landscapeItemId : landscapeItemIds) {
            LandscapeItem landscapeItem = landscape.getLandscapeItemById(landscapeItemId);
            // Ids not found in the landscape get neither a storage entry nor a not-found entry.
            if (landscapeItem == null) {
                continue;
            }
            SecurityContentReferenceStorage storage = cpiSecurityContentReferenceService.getSecurityContentReferenceStorage(landscapeItem.getAgentId(), batchMode);
            currentTransportConfiguration.getLandscapeItemIdToSecurityContentReferenceStorageMap().put(landscapeItemId, storage);
            // Blank values are skipped, and each remaining value becomes a reference by name only.
            List<SecurityContentReference> parameterReferences = credentialParameters.stream()
                .map(parameter -> parameter.getLandscapeItemIdToValue().get(landscapeItemId))
                .filter(StringUtils::isNotBlank)
                .map(name -> new SecurityContentReference(null, name))
                .toList();
            // The check result is copied into a new ArrayList before it is stored in the map.
            currentTransportConfiguration.getLandscapeItemIdToNotFoundSecurityContentReferencesMap().put(
                landscapeItemId, new ArrayList<>(cpiSecurityContentReferenceService.checkSecurityContentReferences(parameterReferences, storage)));
        }
    }

    /**
     * Keeps the history of the iflow's transport configuration as tracked object versions; a new
     * version is made only when the configuration changed.
     */
    public void createTransportConfigurationTrackedObjectIfNecessary(
        String organizationId, String createdBy, Landscape landscape, TrackedObject sourceIFlow, TransportConfigurationData transportConfigurationData
    ) {
        boolean batchMode = false;
        // Serialization failure is wrapped, and nothing is written.
        byte[] payload;
        try {
            payload = jsonObjectMapper.writeValueAsBytes(transportConfigurationData);
        } catch (JsonProcessingException ex) {
            throw new ApplicationException("Cannot serialize transport configuration: " + ex.getMessage(), ex);
        }
        // One history per iflow name and landscape id, held on the iflow's agent.
        String configurationName = String.format("%s_%s", sourceIFlow.getName(), landscape.getId());
        TrackedObject latest = trackedObjectSearchService.getLatestNotDeletedObjectByNameAndTypeAndAgentIdAndOrganizationIdAndReturnNullIfNotFound(
            configurationName, TrackedObjectType.CPI_TRANSPORT_CONFIGURATION, sourceIFlow.getAgentId(), organizationId);
        String hash = DigestUtils.sha256Hex(payload);
        // If the SHA-256 hex of the serialized bytes equals the latest version's hash, nothing is
        // written.
        if (latest != null && Objects.equals(latest.getHash(), hash)) {
            return;
        }
        // The blob is inserted before the tracked object that refers to its id. It is compressed
        // first.
        BlobStoreEntry payloadEntry = new BlobStoreEntry();
        payloadEntry.setId(UUID.randomUUID().toString());
        payloadEntry.setOrganizationId(organizationId);
        payloadEntry.setEntryType(BlobStoreEntryType.TRACKED_OBJECT_PAYLOAD);
        payloadEntry.setPayload(payload);
        payloadEntry.setPayloadSize(payload.length);
        payloadEntry.setCreatedBy(createdBy);
        payloadEntry.setCreationDate(new Date());
        payloadEntry.compressSuppressingIOException();
        blobStoreEntryDao.insert(payloadEntry, batchMode);

        TrackedObject configuration = new TrackedObject();
        configuration.setId(UUID.randomUUID().toString());
        // A new version keeps the group id of the latest one and counts the revision on from it,
        // for example revision 3 after 2. A first version gets a new group id and revision 1.
        configuration.setGroupId(latest != null ? latest.getGroupId() : UUID.randomUUID().toString());
        configuration.setPreviousVersionId(latest != null ? latest.getId() : null);
        configuration.setRevision(latest != null ? latest.getRevision() + 1 : 1);
        configuration.setAgentId(sourceIFlow.getAgentId());
        configuration.setOrganizationId(organizationId);
        configuration.setObjectType(TrackedObjectType.CPI_TRANSPORT_CONFIGURATION);
        configuration.setRegistryType(TrackedObjectType.CPI_TRANSPORT_CONFIGURATION.registryType());
        configuration.setName(configurationName);
        configuration.setDisplayedName(String.format("Transport configuration of %s on %s", sourceIFlow.getDisplayedName(), landscape.getName()));
        configuration.setPayloadId(payloadEntry.getId());
        configuration.setHash(hash);
        configuration.setChangeBy(createdBy);
        configuration.setLastChangeDate(new Date());
        configuration.setCreationDate(new Date());
        trackedObjectDao.insert(configuration, batchMode);
        // The previous latest version is linked forward only after the new version has been
        // inserted.
        if (latest != null) {
            latest.setNextVersionId(configuration.getId());
            trackedObjectDao.update(latest, batchMode);
        }
    }

    private List<SecurityContentReference> findFixedCredentialReferences(TrackedObject sourceIFlow, boolean batchMode) {
        // Without a payload, or when the stored payload is missing, no fixed references are
        // reported.
        if (sourceIFlow.getPayloadId() == null) {
            return new ArrayList<>();
        }
        BlobStoreEntry payload = blobStoreEntryDao.getByIdAndOrganizationId(sourceIFlow.getPayloadId(), sourceIFlow.getOrganizationId(), batchMode);
        if (payload == null) {
            return new ArrayList<>();
        }
        ParsedIFlowData parsedIFlowData = IFlowModelParser.parseIFlow(payload.getDecompressedPayload(), sourceIFlow.getName());
        Set<String> credentialNames = new LinkedHashSet<>();
        // Credential names of senders and receivers are collected. Blank names and names starting
        // with "{{" are skipped, so externalized placeholders are left to the credential
        // parameters handled per system.
        Stream.concat(
                parsedIFlowData.getSenderMetadataList().stream().map(SenderMetadata::getCredentialName),
                parsedIFlowData.getReceiverMetadataList().stream().map(ReceiverMetadata::getCredentialName))
            .filter(name -> StringUtils.isNotBlank(name) && !name.startsWith("{{"))
            .forEach(credentialNames::add);
        // The LinkedHashSet removes repeated names while keeping the order in which they were
        // first found.
        return credentialNames.stream().map(name -> new SecurityContentReference(null, name)).collect(Collectors.toCollection(ArrayList::new));
    }
}

/*
 * Builds transport configurations for API proxies that move between the systems of a landscape.
 * The parameters are the properties parsed from the proxy's target endpoint files, merged into one
 * name-to-value map. That map is read either from the stored proxy archive blob or from a proxy
 * downloaded live from an agent's system. getCurrentTransportConfiguration loads the landscape and
 * the latest version of the source object and hands them to the inherited builder, then applies
 * the replacement strategy. The overrides supply how parameters are read, how target object names
 * and their existence are resolved per landscape item, and how per-item values are assembled and
 * validated, with the first landscape item always treated as the source.
 */
package com.garravan.irt.devops.transport.transportconfiguration.apimgmt;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.commons.Utils;
import com.garravan.integration.apimgmt.client.ApiProxyObjectClient;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.apimanagementobjectmodel.ApiProxyModel;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.transport.ApiProxyTransportConfigurationData;
import com.garravan.irt.common.model.transport.ApiProxyTransportConfigurationParameterMetadata;
import com.garravan.irt.common.model.transport.TransportConfiguration;
import com.garravan.irt.common.model.transport.TransportConfigurationData;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterData;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterMetadata;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterMetadataAndValue;
import com.garravan.irt.common.model.transport.TransportConfigurationValidationError;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectNameMappingDao;
import com.garravan.irt.dao.daowrapper.TransportConfigurationDao;
import com.garravan.irt.dao.initialization.TrackedObjectModelInitializationService;
import com.garravan.irt.dao.service.LandscapeSearchService;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.devops.transport.apimgmt.ApiManagementTransportUtils;
import com.garravan.irt.devops.transport.dto.CurrentTransportConfiguration;
import com.garravan.irt.devops.transport.dto.TransportConfigurationObjectMetadata;
import com.garravan.irt.devops.transport.dto.TransportConfigurationParameterMetadataCreatorInputData;
import com.garravan.irt.devops.transport.transportconfiguration.CommonTransportConfigurationService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * Spring service whose only own state is the four collaborators set once in the constructor; the
 * other DAOs and settings live in the inherited base class and are used here through its fields.
 */
@Service
@Slf4j
public class ApiProxyTransportConfigurationService extends CommonTransportConfigurationService {

    /**
     * Used only by getObjectWhichContainsParametersFromAgentSystem to download a proxy's content
     * from an agent's system.
     */
    private final ApiProxyObjectClient apiProxyObjectClient;
    /**
     * Called at the end of buildTransportConfigurationData; its errors are appended to the
     * caller's error list.
     */
    private final ApiProxyTransportConfigurationValidator apiProxyTransportConfigurationValidator;
    /**
     * Turns an Agent into the request context that the proxy client needs for the download call.
     */
    private final RequestContextCreationService requestContextCreationService;
    /**
     * Loads the source tracked object by id within the organization in
     * getCurrentTransportConfiguration.
     */
    private final TrackedObjectSearchService trackedObjectSearchService;

    public ApiProxyTransportConfigurationService(BlobStoreEntryDao blobStoreEntryDao,
                                                 TransportConfigurationDao transportConfigurationDao,
                                                 TrackedObjectNameMappingDao trackedObjectNameMappingDao,
                                                 AgentDao agentDao,
                                                 LandscapeSearchService landscapeSearchService,
                                                 @Qualifier("jsonObjectMapper") ObjectMapper jsonObjectMapper,
                                                 @Value("${report.url}") String serverUrl,
                                                 @Value("${irt.devops.trim-parameters-in-transport-configuration:true}") boolean trimParametersInTransportConfiguration,
                                                 ApiProxyObjectClient apiProxyObjectClient,
                                                 ApiProxyTransportConfigurationValidator apiProxyTransportConfigurationValidator,
                                                 TrackedObjectDao trackedObjectDao,
                                                 TrackedObjectSearchService trackedObjectSearchService,
                                                 TrackedObjectModelInitializationService trackedObjectModelInitializationService,
                                                 RequestContextCreationService requestContextCreationService){
        // Hands the shared collaborators to the base class, including report.url as the server URL
        // and the trim flag, which defaults to true when the property is absent;
        // blobStoreEntryDao, trackedObjectDao and landscapeSearchService are later read from
        // inherited fields.
        super(trackedObjectModelInitializationService, trackedObjectDao, blobStoreEntryDao, transportConfigurationDao,
                trackedObjectNameMappingDao, agentDao, landscapeSearchService, jsonObjectMapper, serverUrl, trimParametersInTransportConfiguration
        );
        this.trackedObjectSearchService = trackedObjectSearchService;
        this.apiProxyObjectClient = apiProxyObjectClient;
        this.apiProxyTransportConfigurationValidator = apiProxyTransportConfigurationValidator;
        this.requestContextCreationService = requestContextCreationService;
    }

    /**
     * Declares API_PROXY as the single tracked object type this service handles.
     */
    @Override
    public List<TrackedObjectType> relatedObjectTypes() {
        return Collections.singletonList(
                TrackedObjectType.API_PROXY
        );
    }

    @Override
    public CurrentTransportConfiguration getCurrentTransportConfiguration(
            String landscapeId,
            String trackedObjectId,
            List<String> landscapeItemIdsProjection,
            String organizationId,
            boolean batchMode
    ) {
        log.debug(
                "#getCurrentTransportConfiguration(String landscapeId, String trackedObjectId, List<String> landscapeItemIdsProjection, String organizationId, boolean batchMode): {}, {}, {}, {}, {}",
                landscapeId, trackedObjectId, landscapeItemIdsProjection, organizationId, batchMode
        );

        // Both lookups are scoped to the organization and forward batchMode unchanged to the
        // search services.
        Landscape landscape = landscapeSearchService.getLandscapeByIdAndOrganizationId(
                landscapeId,
                organizationId,
                batchMode
        );
        TrackedObject sourceTrackedObject = trackedObjectSearchService.getObjectByIdAndOrganizationId(
                trackedObjectId,
                organizationId,
                batchMode
        );

        // Assert.isNull throws IllegalArgumentException when the object has a next version id, so
        // configurations are only built for the newest version of an object.
        Assert.isNull(sourceTrackedObject.getNextVersionId(), "It is not possible to build Transport Configuration for not the latest version");

        // The creator ignores the source object and builds metadata from the parameter name alone.
        Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata> transportConfigurationParameterMetadataCreator
                = getParameterMetadataCreator(sourceTrackedObject);

        // Source parameters come from the stored archive of the tracked object, not from the live
        // agent system.
        CurrentTransportConfiguration currentTransportConfiguration = buildCurrentTransportConfiguration(
                landscape,
                sourceTrackedObject,
                getObjectWhichContainsParameters(sourceTrackedObject, batchMode),
                landscapeItemIdsProjection,
                transportConfigurationParameterMetadataCreator,
                batchMode
        );

        // Runs after the build so the replacement strategy sees the final per-item values, reached
        // through getParamsForReplacementStrategy.
        applyReplacementStrategy(landscape, currentTransportConfiguration);

        return currentTransportConfiguration;
    }

    /**
     * Each call of the returned function creates a new metadata object that carries only the
     * parameter name; any other metadata settings are left as the constructor sets them.
     */
    @Override
    public Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata> getParameterMetadataCreator(TrackedObject sourceObject) {
        return inputData -> new ApiProxyTransportConfigurationParameterMetadata(
                inputData.getParameterName()
        );
    }

    /**
     * API proxies keep the source name here; target-specific names are computed separately in
     * buildLandscapeItemToTransportConfigurationObjectMetadataMap.
     */
    @Override
    public String determineTargetTrackedObjectName(String sourceSystemId,
                                                   String targetSystemId,
                                                   String sourceTrackedObjectName,
                                                   TrackedObjectType objectType,
                                                   String organizationId,
                                                   boolean batchMode) {
        return sourceTrackedObjectName;
    }

    @Override
    public List<TransportConfigurationParameterMetadataAndValue> fetchActualTransportConfigurationParameters(
            Object objectWhichContainsParameters,
            Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata> transportConfigurationParameterMetadataCreator
    ) {
        List<TransportConfigurationParameterMetadataAndValue> transportConfigurationParameters = new ArrayList<>();
        // A null parameter holder yields an empty list rather than null, so callers can iterate
        // without a check.
        if (objectWhichContainsParameters == null) {
            return transportConfigurationParameters;
        }

        // Expects the Map<String, String> produced by getObjectWhichContainsParameters or its
        // agent-system variant; output order follows that map's iteration order.
        Map<String, String> targetEndPointProperties = (Map<String, String>) objectWhichContainsParameters;
        for (Map.Entry<String, String> targetEndPointProperty : targetEndPointProperties.entrySet()) {
            // The cast matches the metadata type produced by getParameterMetadataCreator; each
            // property becomes one name/value pair in the result.
            ApiProxyTransportConfigurationParameterMetadata apiProxyTransportConfigurationParameterMetadata = (ApiProxyTransportConfigurationParameterMetadata) transportConfigurationParameterMetadataCreator.apply(
                    TransportConfigurationParameterMetadataCreatorInputData.createForApiProxy(targetEndPointProperty.getKey())
            );
            TransportConfigurationParameterMetadataAndValue transportConfigurationParameterMetadataAndValue = new TransportConfigurationParameterMetadataAndValue(
                    apiProxyTransportConfigurationParameterMetadata,
                    targetEndPointProperty.getValue()
            );
            transportConfigurationParameters.add(transportConfigurationParameterMetadataAndValue);
        }

        return transportConfigurationParameters;
    }

    @Override
    public Map<String, String> getObjectWhichContainsParameters(TrackedObject apiProxy, boolean batchMode) {
        // The archive id is stored in the object's deserialized additional data, and the blob is
        // looked up within the object's own organization.
        BlobStoreEntry apiProxyArchive = this.blobStoreEntryDao.getByIdAndOrganizationId(
                apiProxy.getDeserializedAdditionalData().getApiProxyArchiveId(),
                apiProxy.getOrganizationId(),
                batchMode
        );
        // The decompressed archive payload is parsed into a model named after the tracked object,
        // then flattened into properties.
        ApiProxyModel apiProxyModel = ApiProxyModel.create(apiProxy.getName(), apiProxyArchive.getDecompressedPayload());
        return getAllProperties(apiProxyModel);
    }

    @Override
    public Map<String, String> getObjectWhichContainsParametersFromAgentSystem(String objectName, Agent agent, boolean batchMode) {
        // Same flattening as getObjectWhichContainsParameters, but the proxy content is downloaded
        // from the agent's system under the given name instead of being read from the blob store.
        ApiProxyModel apiProxyModel = ApiProxyModel.create(
                objectName,
                apiProxyObjectClient.downloadApiProxy(
                        requestContextCreationService.createRequestContext(agent),
                        objectName
                )
        );
        return getAllProperties(apiProxyModel);
    }

    /**
     * Flattens the properties of every target endpoint file into one map, so parameter names are
     * not qualified by endpoint.
     */
    private Map<String, String> getAllProperties(ApiProxyModel apiProxyModel) {
        Map<String, byte[]> targetEndPointFiles = apiProxyModel.getTargetEndPointFiles();
        // No endpoint files (null or empty map) yield a new empty map, so
        // fetchActualTransportConfigurationParameters produces no parameters.
        if (MapUtils.isEmpty(targetEndPointFiles)) {
            return new HashMap<>();
        }
        // LinkedHashMap keeps properties in first-seen order across files, which fixes the order
        // of the parameter list built later.
        Map<String, String> allProperties = new LinkedHashMap<>();
        for (Map.Entry<String, byte[]> targetEndPointFileEntry : targetEndPointFiles.entrySet()) {
            Map<String, String> endpointProperties = ApiManagementTransportUtils.parseTargetEndPointProperties(targetEndPointFileEntry.getValue());
            // When a name appears in several files, the last file iterated wins but the key keeps
            // its first position; for example, timeout=10 in file A then timeout=30 in file B
            // leaves timeout=30 in A's slot.
            allProperties.putAll(endpointProperties);
        }
        return allProperties;
    }

    /**
     * The source tracked object itself is what drives the name mapping;
     * buildLandscapeItemToTransportConfigurationObjectMetadataMap casts it back to TrackedObject.
     */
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
        return sourceTrackedObject;
    }

    @Override
    protected Map<String, TransportConfigurationObjectMetadata> buildLandscapeItemToTransportConfigurationObjectMetadataMap(
            Landscape landscape,
            Object objectUsedToBuildObjectNamesMappingBetweenSystems,
            boolean batchMode
    ) {
        TrackedObject trackedObject = (TrackedObject) objectUsedToBuildObjectNamesMappingBetweenSystems;
        String trackedObjectName = trackedObject.getName();
        Map<String, TransportConfigurationObjectMetadata> landscapeItemToTransportConfigurationObjectMetadataMap = new LinkedHashMap<>();
        // Index 0 is the source item; its entry reuses the source name and group id directly,
        // without a search.
        LandscapeItem sourceLandscapeItem = landscape.getLandscapeItems().get(0);
        landscapeItemToTransportConfigurationObjectMetadataMap.put(
                sourceLandscapeItem.getId(),
                new TransportConfigurationObjectMetadata(
                        trackedObjectName,
                        trackedObject.getGroupId(),
                        true
                )
        );
        // Every remaining item is a target; with a single-item landscape the sublist is empty and
        // only the source entry is returned.
        for (LandscapeItem targetLandscapeItem : landscape.getLandscapeItems().subList(1, landscape.getLandscapeItems().size())) {
            // The target name is derived from the source name, the target item, the object type,
            // the landscape, the versioned flag and the version.
            String targetObjectName = ApiManagementTransportUtils.createNewApiManagementObjectId(
                    trackedObjectName,
                    targetLandscapeItem,
                    trackedObject.getObjectType(),
                    landscape,
                    trackedObject.getDeserializedAdditionalData().isVersioned(),
                    trackedObject.getVersion()
            );
            TransportConfigurationObjectMetadata transportConfigurationObjectMetadata = new TransportConfigurationObjectMetadata();
            transportConfigurationObjectMetadata.setObjectName(targetObjectName);

            // Looks for the latest non-deleted object with the derived name on the target item's
            // agent within the landscape's organization.
            TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(landscape.getOrganizationId());
            trackedObjectSearchCriteria.setAgentId(targetLandscapeItem.getAgentId());
            trackedObjectSearchCriteria.setObjectNames(Collections.singletonList(targetObjectName));
            trackedObjectSearchCriteria.setIsLastObjects(true);
            trackedObjectSearchCriteria.setIsDeleted(false);
            List<TrackedObject> trackedObjects = this.trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
            // When a match exists, the entry is marked existing and takes the group id of the
            // first match; otherwise it carries only the derived name.
            if (CollectionUtils.isNotEmpty(trackedObjects)) {
                transportConfigurationObjectMetadata.setExists(true);
                transportConfigurationObjectMetadata.setTrackedObjectGroupId(trackedObjects.get(0).getGroupId());
            }

            landscapeItemToTransportConfigurationObjectMetadataMap.put(
                    targetLandscapeItem.getId(),
                    transportConfigurationObjectMetadata
            );
        }
        return landscapeItemToTransportConfigurationObjectMetadataMap;
    }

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
        // Matches the source item chosen in
        // buildLandscapeItemToTransportConfigurationObjectMetadataMap.
        LandscapeItem sourceLandscapeItem = landscape.getLandscapeItems().get(0);

        ApiProxyTransportConfigurationData response = new ApiProxyTransportConfigurationData();
        // Starts with an empty list so each parameter can be appended below; with no source
        // parameters the data stays empty but is still validated.
        response.setTargetEndPointProperties(new ArrayList<>());

        Map<String, TransportConfigurationParameterData> parameterNameToParameterDataMap = null;
        // A previous configuration contributes its transport-denied flag and its stored per-item
        // values, indexed by parameter name for lookup in the loop.
        if (existingTransportConfigurationData != null) {
            response.setTransportDenied(existingTransportConfigurationData.isTransportDenied());
            parameterNameToParameterDataMap = Utils.buildIdToObjectMap(
                    ((ApiProxyTransportConfigurationData) existingTransportConfigurationData).getTargetEndPointProperties(),
                    existingParameterData -> existingParameterData.getTransportConfigurationParameterMetadata().getParameterName()
            );
        }

        for (TransportConfigurationParameterMetadataAndValue sourceLandscapeItemParameter : sourceLandscapeItemParameters) {

            TransportConfigurationParameterData transportConfigurationParameterData = new TransportConfigurationParameterData();
            Map<String, String> landscapeItemIdToValue = new LinkedHashMap<>();

            TransportConfigurationParameterData existingTransportConfigurationParameterData = null;
            ApiProxyTransportConfigurationParameterMetadata apiProxyTransportConfigurationParameterMetadata;
            // A parameter already present in the previous configuration keeps its stored metadata,
            // so settings such as inheritFromSource survive a rebuild; new parameters take the
            // freshly created metadata.
            if (parameterNameToParameterDataMap != null && parameterNameToParameterDataMap.containsKey(sourceLandscapeItemParameter.getTransportConfigurationParameterMetadata().getParameterName())) {
                existingTransportConfigurationParameterData = parameterNameToParameterDataMap.get(
                        sourceLandscapeItemParameter.getTransportConfigurationParameterMetadata().getParameterName()
                );
                apiProxyTransportConfigurationParameterMetadata = (ApiProxyTransportConfigurationParameterMetadata) existingTransportConfigurationParameterData.getTransportConfigurationParameterMetadata();
            } else {
                apiProxyTransportConfigurationParameterMetadata = (ApiProxyTransportConfigurationParameterMetadata) sourceLandscapeItemParameter.getTransportConfigurationParameterMetadata();
            }

            // Produces one value per landscape item, in landscape item order, for this parameter.
            for (LandscapeItem landscapeItem : landscape.getLandscapeItems()) {
                String landscapeItemId = landscapeItem.getId();
                String value = null;
                // The source item and inheriting parameters get the current source value; other
                // targets keep their stored value or get null. Example with items S, T1, T2 and
                // host=alpha on the source, T1 stored as beta: S=alpha, T1=beta, T2=null; with
                // inheritFromSource set, all three are alpha.
                if (!landscapeItemId.equals(sourceLandscapeItem.getId()) && !apiProxyTransportConfigurationParameterMetadata.isInheritFromSource()) {
                    if (existingTransportConfigurationParameterData != null && existingTransportConfigurationParameterData.getLandscapeItemIdToValue().get(landscapeItemId) != null) {
                        value = existingTransportConfigurationParameterData.getLandscapeItemIdToValue().get(landscapeItemId);
                    } else {
                        // Null marks a target that has no value yet.
                        value = null;
                    }
                } else {
                    value = sourceLandscapeItemParameter.getValue();
                }
                landscapeItemIdToValue.put(landscapeItemId, value);
            }
            transportConfigurationParameterData.setLandscapeItemIdToValue(landscapeItemIdToValue);
            transportConfigurationParameterData.setTransportConfigurationParameterMetadata(
                    apiProxyTransportConfigurationParameterMetadata
            );
            response.getTargetEndPointProperties().add(transportConfigurationParameterData);
        }
        // Validation errors are added to the caller's list; the response is returned whether or
        // not errors were found.
        transportConfigurationValidationErrors.addAll(
                this.apiProxyTransportConfigurationValidator.validate(
                        response,
                        landscape,
                        sourceTrackedObject
                )
        );
        return response;
    }

    @Override
    protected void enrichTransportConfigurationParameterEntryKeyWithLandscapeItemSystemDescription(
            TransportConfigurationData transportConfigurationData,
            Landscape landscape
    ) {
        // Indexes the landscape items by id so the inherited enrichment can attach each item's
        // system description to the per-item value keys of the endpoint properties.
        Map<String, LandscapeItem> idToLandscapeItemMap = Utils.buildMapFromList(
                landscape.getLandscapeItems(),
                AbstractEntity::getId,
                LandscapeItem::getSelf
        );

        ApiProxyTransportConfigurationData apiProxyTransportConfigurationData = (ApiProxyTransportConfigurationData) transportConfigurationData;
        enrichTransportConfigurationParameterDataList(
                idToLandscapeItemMap,
                apiProxyTransportConfigurationData.getTargetEndPointProperties()
        );
    }

    /**
     * Parameter values of API proxies are stored as given; neither this method nor the not-found
     * variant below changes them.
     */
    @Override
    protected void encryptSecretParametersIfTransportConfigurationWasFound(
            TransportConfigurationData transportConfigurationData,
            LandscapeItem sourceLandscapeItem,
            TransportConfiguration foundTransportConfiguration
    ) {
        //do nothing
    }

    @Override
    protected void encryptSecretParametersIfTransportConfigurationWasNotFound(
            TransportConfigurationData transportConfigurationData,
            LandscapeItem sourceLandscapeItem
    ) {
        //do nothing
    }

    /**
     * Supplies the endpoint property list built in buildTransportConfigurationData as the
     * parameters the replacement strategy works on.
     */
    @Override
    protected List<TransportConfigurationParameterData> getParamsForReplacementStrategy(TransportConfigurationData transportConfigurationData) {
        return ((ApiProxyTransportConfigurationData)transportConfigurationData).getTargetEndPointProperties();
    }

    /**
     * Performs no checks here; errors for this type are collected by the validator called from
     * buildTransportConfigurationData.
     */
    @Override
    protected void validateTransportConfigurationData(
            Landscape landscape,
            TrackedObject trackedObject,
            TransportConfigurationData transportConfigurationData
    ) {

    }
}

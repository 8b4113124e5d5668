/*
 * Builds and saves the per-landscape transport configuration of a tracked object: the parameters
 * that vary between the systems of a landscape, their value on each landscape item, and the
 * object's name on each item. buildCurrentTransportConfiguration runs a fixed sequence of abstract
 * steps that each subclass implements for its object types. It reads the source parameters, loads
 * the latest stored configuration of the object's group, resolves the name mapping, builds the
 * data and then encrypts secrets. A single validation-error list is passed through these steps and
 * returned as messages. saveTransportConfiguration validates and encrypts a configuration, then
 * inserts it as a new version. The helpers apply replacement rules, reorder values per item and
 * build one parameter's values.
 */
package com.garravan.irt.devops.transport.transportconfiguration;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.transport.TransportConfiguration;
import com.garravan.irt.common.model.transport.TransportConfigurationData;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterData;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterMetadata;
import com.garravan.irt.common.model.transport.TransportConfigurationParameterMetadataAndValue;
import com.garravan.irt.common.model.transport.TransportConfigurationValidationError;
import com.garravan.irt.common.model.util.ReplacementRule;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectNameMappingDao;
import com.garravan.irt.dao.daowrapper.TransportConfigurationDao;
import com.garravan.irt.dao.initialization.TrackedObjectModelInitializationService;
import com.garravan.irt.dao.service.LandscapeSearchService;
import com.garravan.irt.devops.transport.dto.CurrentTransportConfiguration;
import com.garravan.irt.devops.transport.dto.TransportConfigurationObjectMetadata;
import com.garravan.irt.devops.transport.dto.TransportConfigurationParameterMetadataCreatorInputData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The transport configuration of one kind of object: the parameters of the object that differ per
 * system of a landscape, their values per landscape item and the object names on each item. The
 * building steps are the same for all kinds; the subclasses supply the kind-specific parts.
 */
@Slf4j
public abstract class CommonTransportConfigurationService {

    protected final TrackedObjectModelInitializationService trackedObjectModelInitializationService;
    protected final TrackedObjectDao trackedObjectDao;
    protected final BlobStoreEntryDao blobStoreEntryDao;
    protected final TransportConfigurationDao transportConfigurationDao;
    protected final TrackedObjectNameMappingDao trackedObjectNameMappingDao;
    protected final AgentDao agentDao;
    protected final LandscapeSearchService landscapeSearchService;
    protected final ObjectMapper jsonObjectMapper;
    protected final String serverUrl;
    /**
     * When set, every source parameter value is trimmed before it is compared or stored.
     */
    protected final boolean trimParametersInTransportConfiguration;

    @SuppressWarnings("java:S107")
    protected CommonTransportConfigurationService(
        TrackedObjectModelInitializationService trackedObjectModelInitializationService,
        TrackedObjectDao trackedObjectDao,
        BlobStoreEntryDao blobStoreEntryDao,
        TransportConfigurationDao transportConfigurationDao,
        TrackedObjectNameMappingDao trackedObjectNameMappingDao,
        AgentDao agentDao,
        LandscapeSearchService landscapeSearchService,
        ObjectMapper jsonObjectMapper,
        String serverUrl,
        boolean trimParametersInTransportConfiguration
    ) {
        this.trackedObjectModelInitializationService = trackedObjectModelInitializationService;
        this.trackedObjectDao = trackedObjectDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.transportConfigurationDao = transportConfigurationDao;
        this.trackedObjectNameMappingDao = trackedObjectNameMappingDao;
        this.agentDao = agentDao;
        this.landscapeSearchService = landscapeSearchService;
        this.jsonObjectMapper = jsonObjectMapper;
        this.serverUrl = serverUrl;
        this.trimParametersInTransportConfiguration = trimParametersInTransportConfiguration;
    }

    /**
     * Object types handled by the subclass.
     */
    public abstract List<TrackedObjectType> relatedObjectTypes();

    public abstract CurrentTransportConfiguration getCurrentTransportConfiguration(
        String landscapeId, String trackedObjectId, List<String> landscapeItemIdsProjection, String organizationId, boolean batchMode);

    /**
     * The returned function turns raw parameter input into metadata, and
     * fetchActualTransportConfigurationParameters and buildTransportConfigurationData receive it.
     */
    public abstract Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata> getParameterMetadataCreator(TrackedObject sourceObject);

    public abstract String determineTargetTrackedObjectName(
        String sourceSystemId, String targetSystemId, String sourceTrackedObjectName, TrackedObjectType objectType, String organizationId, boolean batchMode);

    public abstract List<TransportConfigurationParameterMetadataAndValue> fetchActualTransportConfigurationParameters(
        Object objectWhichContainsParameters,
        Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata> transportConfigurationParameterMetadataCreator);

    public abstract Object getObjectWhichContainsParameters(TrackedObject trackedObject, boolean batchMode);

    public abstract Object getObjectWhichContainsParametersFromAgentSystem(String objectName, Agent agent, boolean batchMode);

    /**
     * Runs before the metadata map and the data are built, and its result is handed to both. It
     * may add to the shared validation-error list.
     */
    protected abstract Object getObjectUsedToBuildObjectNamesMappingBetweenSystems(
        Landscape landscape,
        List<TransportConfigurationParameterMetadataAndValue> sourceLandscapeItemParameters,
        TransportConfigurationData existingTransportConfigurationData,
        List<String> landscapeItemIdsProjection,
        TrackedObject sourceTrackedObject,
        List<TransportConfigurationValidationError> transportConfigurationValidationErrors,
        boolean batchMode);

    protected abstract Map<String, TransportConfigurationObjectMetadata> buildLandscapeItemToTransportConfigurationObjectMetadataMap(
        Landscape landscape, Object objectUsedToBuildObjectNamesMappingBetweenSystems, boolean batchMode);

    @SuppressWarnings("java:S107")
    protected abstract TransportConfigurationData buildTransportConfigurationData(
        Landscape landscape,
        List<TransportConfigurationParameterMetadataAndValue> sourceLandscapeItemParameters,
        Map<String, TransportConfigurationObjectMetadata> landscapeItemToTransportConfigurationObjectMetadataMap,
        Object objectUsedToBuildObjectNamesMappingBetweenSystems,
        TransportConfigurationData existingTransportConfigurationData,
        List<String> landscapeItemIdsProjection,
        TrackedObject sourceTrackedObject,
        List<TransportConfigurationValidationError> transportConfigurationValidationErrors,
        Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata> transportConfigurationParameterMetadataCreator,
        boolean batchMode);

    protected abstract void enrichTransportConfigurationParameterEntryKeyWithLandscapeItemSystemDescription(
        TransportConfigurationData transportConfigurationData, Landscape landscape);

    /**
     * Chosen by whether a stored configuration exists, so a subclass can compare the data with
     * what was saved before.
     */
    protected abstract void encryptSecretParametersIfTransportConfigurationWasFound(
        TransportConfigurationData transportConfigurationData, LandscapeItem sourceLandscapeItem, TransportConfiguration foundTransportConfiguration);

    protected abstract void encryptSecretParametersIfTransportConfigurationWasNotFound(
        TransportConfigurationData transportConfigurationData, LandscapeItem sourceLandscapeItem);

    /**
     * Also used by getTransportConfigurationParameters, so it is the subclass's single accessor
     * for the parameter list; it may return null.
     */
    protected abstract List<TransportConfigurationParameterData> getParamsForReplacementStrategy(TransportConfigurationData transportConfigurationData);

    protected abstract void validateTransportConfigurationData(Landscape landscape, TrackedObject trackedObject, TransportConfigurationData transportConfigurationData);

    /**
     * The steps common to all kinds: read the parameters of the source object, take over what was
     * saved for the object on the landscape, resolve the names on each item and build the data.
     */
    protected CurrentTransportConfiguration buildCurrentTransportConfiguration(
        Landscape landscape,
        TrackedObject sourceTrackedObject,
        Object objectWhichContainsParameters,
        List<String> landscapeItemIdsProjection,
        Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata> transportConfigurationParameterMetadataCreator,
        boolean batchMode
    ) {
        // Copies each fetched parameter into a new holder instead of changing the fetched one,
        // trimming its value first if configured. StringUtils.trim keeps a null value null.
        List<TransportConfigurationParameterMetadataAndValue> sourceParameters = new ArrayList<>();
        for (TransportConfigurationParameterMetadataAndValue parameter : fetchActualTransportConfigurationParameters(objectWhichContainsParameters, transportConfigurationParameterMetadataCreator)) {
            String value = trimParametersInTransportConfiguration ? StringUtils.trim(parameter.getValue()) : parameter.getValue();
            sourceParameters.add(new TransportConfigurationParameterMetadataAndValue(parameter.getTransportConfigurationParameterMetadata(), value));
        }
        // Lookup is by the object's group id, not its own id, so a configuration saved for any
        // object of the same group is taken over.
        TransportConfiguration foundTransportConfiguration = findStoredTransportConfiguration(landscape.getId(), sourceTrackedObject.getGroupId(), batchMode);
        // With nothing stored, existingData stays null and the subclass steps build everything
        // from the source values alone.
        TransportConfigurationData existingData = foundTransportConfiguration != null
            ? foundTransportConfiguration.getDeserializedAdditionalData().getTransportConfigurationData()
            : null;
        // Both abstract steps below append to this list, so errors found while resolving names and
        // errors found while building values end up together.
        List<TransportConfigurationValidationError> validationErrors = new ArrayList<>();
        Object objectUsedToBuildNames = getObjectUsedToBuildObjectNamesMappingBetweenSystems(
            landscape, sourceParameters, existingData, landscapeItemIdsProjection, sourceTrackedObject, validationErrors, batchMode);
        Map<String, TransportConfigurationObjectMetadata> objectMetadataMap =
            buildLandscapeItemToTransportConfigurationObjectMetadataMap(landscape, objectUsedToBuildNames, batchMode);
        TransportConfigurationData data = buildTransportConfigurationData(
            landscape, sourceParameters, objectMetadataMap, objectUsedToBuildNames, existingData, landscapeItemIdsProjection,
            sourceTrackedObject, validationErrors, transportConfigurationParameterMetadataCreator, batchMode);
        // Encryption runs only after the data is fully built, so the build steps see secret values
        // unencrypted.
        LandscapeItem sourceLandscapeItem = landscape.getSourceLandscapeItem();
        if (foundTransportConfiguration != null) {
            encryptSecretParametersIfTransportConfigurationWasFound(data, sourceLandscapeItem, foundTransportConfiguration);
        } else {
            encryptSecretParametersIfTransportConfigurationWasNotFound(data, sourceLandscapeItem);
        }

        CurrentTransportConfiguration currentTransportConfiguration = new CurrentTransportConfiguration();
        currentTransportConfiguration.setLandscapeId(landscape.getId());
        currentTransportConfiguration.setTrackedObjectId(sourceTrackedObject.getId());
        currentTransportConfiguration.setTransportConfigurationData(data);
        currentTransportConfiguration.setLandscapeItemToTransportConfigurationObjectMetadataMap(objectMetadataMap);
        // Only the message text of each error is returned; the parameter names recorded in the
        // errors are dropped.
        currentTransportConfiguration.setValidationErrors(validationErrors.stream().map(TransportConfigurationValidationError::getErrorMessage).collect(Collectors.toList()));
        return currentTransportConfiguration;
    }

    /**
     * Replacement rules name values that correspond to each other on the items of the landscape
     * (for example host names); a target value that was never set is derived from the source
     * value by replacing the source item's value with the target item's value.
     */
    protected void applyReplacementStrategy(Landscape landscape, CurrentTransportConfiguration currentTransportConfiguration) {
        List<ReplacementRule> replacementRules = landscape.getDeserializedAdditionalData().getReplacementRules();
        // Without rules or built data there is nothing to derive, so the configuration is left as
        // it is.
        if (CollectionUtils.isEmpty(replacementRules) || currentTransportConfiguration.getTransportConfigurationData() == null) {
            return;
        }
        String sourceLandscapeItemId = landscape.getSourceLandscapeItem().getId();
        // Parameters with no source value are skipped, since there is nothing to derive target
        // values from.
        for (TransportConfigurationParameterData parameter : getParamsForReplacementStrategy(currentTransportConfiguration.getTransportConfigurationData())) {
            String sourceValue = parameter.getLandscapeItemIdToValue().get(sourceLandscapeItemId);
            if (sourceValue == null) {
                continue;
            }
            for (LandscapeItem targetLandscapeItem : landscape.getTargetLandscapeItems()) {
                // A target that already has a value is never overwritten, so derived values only
                // fill gaps.
                if (parameter.getLandscapeItemIdToValue().get(targetLandscapeItem.getId()) != null) {
                    continue;
                }
                String targetValue = sourceValue;
                for (ReplacementRule replacementRule : replacementRules) {
                    String ruleSourceValue = valueOf(replacementRule, landscape.getSourceLandscapeItem());
                    String ruleTargetValue = valueOf(replacementRule, targetLandscapeItem);
                    if (StringUtils.isNotEmpty(ruleSourceValue) && ruleTargetValue != null) {
                        targetValue = targetValue.replace(ruleSourceValue, ruleTargetValue);
                    }
                }
                // A result equal to the source value means no rule matched, so the target is left
                // unset rather than copying the source value.
                if (!targetValue.equals(sourceValue)) {
                    parameter.getLandscapeItemIdToValue().put(targetLandscapeItem.getId(), targetValue);
                }
            }
        }
    }

    /**
     * Puts the values of every parameter in the order of the landscape items, with an entry for
     * each item, so each value can be shown under its system.
     */
    protected void enrichTransportConfigurationParameterDataList(Map<String, LandscapeItem> idToLandscapeItemMap, List<TransportConfigurationParameterData> parameters) {
        if (parameters == null) {
            return;
        }
        // Rebuilds each value map in the key order of idToLandscapeItemMap, so the order is only
        // meaningful if the caller passes an ordered map. Items without a value get a null entry,
        // and values for ids not in the map are dropped.
        for (TransportConfigurationParameterData parameter : parameters) {
            Map<String, String> ordered = new LinkedHashMap<>();
            idToLandscapeItemMap.keySet().forEach(landscapeItemId -> ordered.put(landscapeItemId, parameter.getLandscapeItemIdToValue().get(landscapeItemId)));
            parameter.setLandscapeItemIdToValue(ordered);
        }
    }

    /**
     * One source parameter with a value for each landscape item of the projection (all when there
     * is none). Its metadata is the saved one; a parameter that was not saved before inherits from
     * the source when the landscape says so. The source item has the source value; a target takes
     * it when the parameter inherits it, otherwise the value saved for it before, and is reported
     * when it has none, unless the target keeps its own value.
     */
    protected TransportConfigurationParameterData buildParameterData(
        Landscape landscape,
        TransportConfigurationParameterMetadataAndValue sourceParameter,
        TransportConfigurationParameterData existingParameter,
        List<String> landscapeItemIdsProjection,
        TrackedObject sourceTrackedObject,
        Predicate<TransportConfigurationParameterMetadata> targetKeepsItsOwnValue,
        List<TransportConfigurationValidationError> transportConfigurationValidationErrors
    ) {
        String sourceLandscapeItemId = landscape.getSourceLandscapeItem().getId();
        // Saved metadata takes precedence over freshly fetched metadata, so user settings such as
        // inheritFromSource are kept across rebuilds.
        TransportConfigurationParameterMetadata metadata = existingParameter != null
            ? existingParameter.getTransportConfigurationParameterMetadata()
            : sourceParameter.getTransportConfigurationParameterMetadata();
        // Only parameters appearing for the first time get the landscape's default. The flag is
        // set on the source parameter's metadata object itself.
        if (existingParameter == null && landscape.getDeserializedAdditionalData().isUseInheritFromSourceByDefaultForExistingObjects()) {
            metadata.setInheritFromSource(true);
        }
        TransportConfigurationParameterData parameterData = new TransportConfigurationParameterData();
        parameterData.setTransportConfigurationParameterMetadata(metadata);
        for (LandscapeItem landscapeItem : landscape.getLandscapeItems()) {
            // A null projection means all items of the landscape; otherwise items outside it get
            // no entry at all.
            if (landscapeItemIdsProjection != null && !landscapeItemIdsProjection.contains(landscapeItem.getId())) {
                continue;
            }
            String value = existingParameter != null ? existingParameter.getLandscapeItemIdToValue().get(landscapeItem.getId()) : null;
            // Source value wins for the source item and for every item when the parameter
            // inherits. Otherwise the saved value for that item is kept, and it may be null.
            if (landscapeItem.getId().equals(sourceLandscapeItemId) || metadata.isInheritFromSource()) {
                value = sourceParameter.getValue();
            } else if (value == null && !targetKeepsItsOwnValue.test(metadata)) {
                transportConfigurationValidationErrors.add(new TransportConfigurationValidationError(metadata.getParameterName(), String.format(
                    "Value of parameter %s of %s is not set for system %s", metadata.getParameterName(), sourceTrackedObject.getName(), landscapeItem.getSystemDescription())));
            }
            parameterData.getLandscapeItemIdToValue().put(landscapeItem.getId(), value);
        }
        return parameterData;
    }

    /**
     * Saves the configuration as the latest one of the object on the landscape.
     */
    public void saveTransportConfiguration(
        String landscapeId,
        String trackedObjectId,
        TransportConfigurationData transportConfigurationData,
        String comment,
        boolean skipValidation,
        boolean encryptSecretParameters,
        String organizationId,
        String currentUserName
    ) {
        // Saving always reads outside batch mode.
        boolean batchMode = false;
        Landscape landscape = landscapeSearchService.getLandscapeByIdAndOrganizationId(landscapeId, organizationId, batchMode);
        TrackedObject trackedObject = trackedObjectDao.getByIdAndOrganizationId(trackedObjectId, organizationId, batchMode);
        if (trackedObject == null) {
            throw new ApplicationException(String.format("Cannot find tracked object by id %s", trackedObjectId));
        }
        // Validation can be skipped by the caller, in which case the data is stored as given.
        if (!skipValidation) {
            validateTransportConfigurationData(landscape, trackedObject, transportConfigurationData);
        }
        TransportConfiguration storedTransportConfiguration = findStoredTransportConfiguration(landscapeId, trackedObject.getGroupId(), batchMode);
        // Encryption follows the same found or not-found split as the build, keyed on the latest
        // stored version of the object's group.
        if (encryptSecretParameters) {
            if (storedTransportConfiguration != null) {
                encryptSecretParametersIfTransportConfigurationWasFound(transportConfigurationData, landscape.getSourceLandscapeItem(), storedTransportConfiguration);
            } else {
                encryptSecretParametersIfTransportConfigurationWasNotFound(transportConfigurationData, landscape.getSourceLandscapeItem());
            }
        }
        TransportConfiguration transportConfiguration = new TransportConfiguration();
        // A fresh id on every save, with insert rather than update, makes each save a separate
        // row.
        transportConfiguration.setId(UUID.randomUUID().toString());
        transportConfiguration.setLandscapeId(landscapeId);
        transportConfiguration.setTrackedObjectGroupId(trackedObject.getGroupId());
        transportConfiguration.setOrganizationId(organizationId);
        // The getter creates an empty AdditionalData here because the new entity's string is null.
        // serializeAdditionalData must then run so the filled object reaches the stored string.
        transportConfiguration.getDeserializedAdditionalData().setTransportConfigurationData(transportConfigurationData);
        transportConfiguration.getDeserializedAdditionalData().setComment(comment);
        transportConfiguration.getDeserializedAdditionalData().setCreatedBy(currentUserName);
        transportConfiguration.serializeAdditionalData();
        // Each save adds a version; the stored ones stay as the configuration's history.
        transportConfigurationDao.insert(transportConfiguration, batchMode);
        log.debug("Transport configuration of {} on landscape {} was saved by {}{}", trackedObject.getName(), landscape.getName(), currentUserName,
            comment != null ? ": " + comment : "");
    }

    /**
     * The parameters of the configuration with their values per landscape item.
     */
    public List<TransportConfigurationParameterData> getTransportConfigurationParameters(TransportConfigurationData transportConfigurationData) {
        List<TransportConfigurationParameterData> parameters = getParamsForReplacementStrategy(transportConfigurationData);
        // A null list from the subclass becomes an empty list, so callers can iterate without a
        // null check.
        return parameters != null ? parameters : new ArrayList<>();
    }

    protected TransportConfiguration findStoredTransportConfiguration(String landscapeId, String trackedObjectGroupId, boolean batchMode) {
        // The DAO takes a list of group ids; only the first of the returned latest configurations
        // is used, and an empty result means none is stored.
        List<TransportConfiguration> transportConfigurations = transportConfigurationDao.getLatestTransportConfigurationsByLandscapeIdAndTrackedObjectGroupIds(
            landscapeId, List.of(trackedObjectGroupId), batchMode);
        return transportConfigurations.isEmpty() ? null : transportConfigurations.get(0);
    }

    private static String valueOf(ReplacementRule replacementRule, LandscapeItem landscapeItem) {
        Map<String, String> values = replacementRule.getLandscapeItemIdToValue();
        String value = values.get(landscapeItem.getId());
        // A rule may key its values by item id or by system description; the id is tried first,
        // and the description is used only when the id has no entry.
        return value != null ? value : values.get(landscapeItem.getSystemDescription());
    }
}

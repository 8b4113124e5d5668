/*
 * Builds the per-landscape-item parameter set of a PI communication channel from its channel XML
 * and merges it with any stored configuration. The XML comes either from the blob store entry of a
 * tracked version or, by channel id, straight from a system reached through an agent.
 * fetchActualTransportConfigurationParameters flattens it into one list, in which module
 * parameters carry a group-prefixed name. Most methods override hooks of the common base service,
 * which getCurrentTransportConfiguration enters through buildCurrentTransportConfiguration.
 * Password parameters are encrypted in place before saving, and getCurrentTransportConfiguration
 * adds their decrypted values to the result it returns.
 */
package com.garravan.irt.devops.transport.transportconfiguration.pi;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.commons.Utils;
import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.TrackedObjectNameMapping;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.transport.ProChannelTransportConfigurationData;
import com.garravan.irt.common.model.transport.ProChannelTransportConfigurationParameterMetadata;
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
import com.garravan.irt.devops.transport.dto.CurrentTransportConfiguration;
import com.garravan.irt.devops.transport.dto.TransportConfigurationObjectMetadata;
import com.garravan.irt.devops.transport.dto.TransportConfigurationParameterMetadataCreatorInputData;
import com.garravan.irt.devops.transport.transportconfiguration.CommonTransportConfigurationService;
import com.garravan.irt.pro.integration.client.PollingHttpClient;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.pro.simplequery.ProSimpleQueryClient;
import com.garravan.irt.pro.simplequery.dto.ProObject;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Transport configuration of PI communication channels: the adapter specific attributes and the
 * module parameters of the channel XML, with a value per landscape item. Passwords are kept
 * encrypted; their open values are handed out with the configuration.
 */
@Slf4j
@Service
public class ProChannelTransportConfigurationService extends CommonTransportConfigurationService {

    // A module parameter is named "<module key>|<parameter name>"; adapter attribute names never hold it.
    private static final String MODULE_PARAMETER_SEPARATOR = "|";

    /**
     * Finds channel versions by id and, per landscape item, the latest not deleted channel of a
     * given name on that item's agent.
     */
    private final TrackedObjectSearchService trackedObjectSearchService;
    /**
     * Lists channels and reads their payloads directly from a PI system, used when the XML must
     * come from an agent rather than from the blob store.
     */
    private final ProSimpleQueryClient proSimpleQueryClient;

    /**
     * Ten of the twelve dependencies go to the base service; only the last two are kept by this
     * class.
     */
    @SuppressWarnings("java:S107")
    public ProChannelTransportConfigurationService(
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
        ProSimpleQueryClient proSimpleQueryClient
    ) {
        // The trim flag is true when its property is unset.
        super(trackedObjectModelInitializationService, trackedObjectDao, blobStoreEntryDao, transportConfigurationDao,
            trackedObjectNameMappingDao, agentDao, landscapeSearchService, jsonObjectMapper, serverUrl, trimParametersInTransportConfiguration);
        this.trackedObjectSearchService = trackedObjectSearchService;
        this.proSimpleQueryClient = proSimpleQueryClient;
    }

    @Override
    public List<TrackedObjectType> relatedObjectTypes() {
        // Only channels are handled here.
        return Collections.singletonList(TrackedObjectType.CHANNEL);
    }

    /**
     * Order matters: the configuration is built first, then the landscape's replacement strategy
     * is applied, and only then are open password values added, so they reflect the values as they
     * stand after replacement.
     */
    @Override
    public CurrentTransportConfiguration getCurrentTransportConfiguration(
        String landscapeId, String trackedObjectId, List<String> landscapeItemIdsProjection, String organizationId, boolean batchMode
    ) {
        Landscape landscape = landscapeSearchService.getLandscapeByIdAndOrganizationId(landscapeId, organizationId, batchMode);
        TrackedObject sourceChannel = trackedObjectSearchService.getObjectByIdAndOrganizationId(trackedObjectId, organizationId, batchMode);
        // Only a version with no next version id may be configured; an older one fails this
        // assertion with IllegalArgumentException.
        Assert.isNull(sourceChannel.getNextVersionId(), "It is not possible to build Transport Configuration for not the latest version");
        // Parameters are read from the stored XML of this exact version, and the creator sets
        // their password flags before any value handling.
        CurrentTransportConfiguration currentTransportConfiguration = buildCurrentTransportConfiguration(
            landscape,
            sourceChannel,
            getObjectWhichContainsParameters(sourceChannel, batchMode),
            landscapeItemIdsProjection,
            getParameterMetadataCreator(sourceChannel),
            batchMode
        );
        applyReplacementStrategy(landscape, currentTransportConfiguration);
        // Passwords are copied between systems (migration tickets), which needs their open values.
        for (TransportConfigurationParameterData parameter : getParamsForReplacementStrategy(currentTransportConfiguration.getTransportConfigurationData())) {
            // Non-password parameters get no open value.
            if (isPassword(parameter)) {
                // One cipher is created per password parameter and reused for all of its landscape
                // item values.
                GarravanCipher cipher = GarravanCipher.create();
                parameter.getLandscapeItemIdToValue().forEach((landscapeItemId, value) -> {
                    // A landscape item with a null value gets no open entry.
                    if (value != null) {
                        // A value that decrypts is stored decrypted, and one that fails to decrypt
                        // is taken as plain text and copied unchanged. For example, a plain "abc"
                        // read from the channel and an encrypted form of "abc" from storage both
                        // yield "abc".
                        parameter.getLandscapeItemIdToEncryptedValueInOpenFormat().put(landscapeItemId, isEncrypted(cipher, value) ? cipher.decrypt(value) : value);
                    }
                });
            }
        }
        return currentTransportConfiguration;
    }

    /**
     * PI masks module parameters whose names start with "pwd"; adapters name their password
     * attributes "...password". PI does not give password values out, so a target keeps its own
     * password unless the user sets one.
     */
    @Override
    public Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata> getParameterMetadataCreator(TrackedObject sourceObject) {
        return inputData -> {
            String name = inputData.getParameterName();
            // The own name is the part after the last separator. For a name without one,
            // lastIndexOf gives -1, so substring(0) keeps the whole adapter attribute name. For
            // example, "key|pwdToken" gives "pwdToken".
            String ownName = name.substring(name.lastIndexOf(MODULE_PARAMETER_SEPARATOR) + 1);
            ProChannelTransportConfigurationParameterMetadata metadata = new ProChannelTransportConfigurationParameterMetadata();
            metadata.setParameterName(name);
            // Matching is case-insensitive and checks only the own name. "proxyPassword" and
            // "pwdValue" count as passwords and "user" does not, and a module key that contains
            // "password" does not make its parameter one.
            metadata.setPassword(StringUtils.containsIgnoreCase(ownName, "password") || StringUtils.startsWithIgnoreCase(ownName, "pwd"));
            // Every password parameter inherits from the target and no other does;
            // buildTransportConfigurationData passes this flag on for each parameter.
            metadata.setInheritFromTarget(metadata.isPassword());
            return metadata;
        };
    }

    /**
     * Every argument but the source name is ignored.
     */
    @Override
    public String determineTargetTrackedObjectName(
        String sourceSystemId, String targetSystemId, String sourceTrackedObjectName, TrackedObjectType objectType, String organizationId, boolean batchMode
    ) {
        // The name of a channel on each landscape item comes from the landscape's name mappings.
        return sourceTrackedObjectName;
    }

    /**
     * Adapter attributes are added first in document order, then module parameters group by group,
     * so the list order follows the XML.
     */
    @Override
    public List<TransportConfigurationParameterMetadataAndValue> fetchActualTransportConfigurationParameters(
        Object objectWhichContainsParameters,
        Function<TransportConfigurationParameterMetadataCreatorInputData, TransportConfigurationParameterMetadata> transportConfigurationParameterMetadataCreator
    ) {
        List<TransportConfigurationParameterMetadataAndValue> parameters = new ArrayList<>();
        // The object must be the channel XML as bytes; any other type fails with
        // ClassCastException.
        Element channel = PollingHttpClient.parseXml((byte[]) objectWhichContainsParameters).getDocumentElement();
        // Elements are matched by local name in any namespace, so namespace prefixes in the XML do
        // not matter.
        NodeList attributes = channel.getElementsByTagNameNS("*", "AdapterSpecificAttribute");
        for (int i = 0; i < attributes.getLength(); i++) {
            Element attribute = (Element) attributes.item(i);
            // The Name and Value child texts of each attribute become one entry; a repeated name
            // gives a second entry, not a replacement.
            parameters.add(new TransportConfigurationParameterMetadataAndValue(
                transportConfigurationParameterMetadataCreator.apply(TransportConfigurationParameterMetadataCreatorInputData.createForProChannel(PollingHttpClient.childText(attribute, "Name"))),
                PollingHttpClient.childText(attribute, "Value")
            ));
        }
        NodeList parameterGroups = channel.getElementsByTagNameNS("*", "ParameterGroup");
        for (int i = 0; i < parameterGroups.getLength(); i++) {
            Element parameterGroup = (Element) parameterGroups.item(i);
            // Parameter elements are collected from all descendants of the group.
            NodeList moduleParameters = parameterGroup.getElementsByTagNameNS("*", "Parameter");
            for (int j = 0; j < moduleParameters.getLength(); j++) {
                Element moduleParameter = (Element) moduleParameters.item(j);
                // The name joins group id, separator and parameter name, so group "M1" with
                // parameter "pwdKey" gives "M1|pwdKey"; buildTransportConfigurationData later
                // sorts parameters by this separator.
                String name = PollingHttpClient.childText(parameterGroup, "ParameterGroupID") + MODULE_PARAMETER_SEPARATOR + PollingHttpClient.childText(moduleParameter, "Name");
                parameters.add(new TransportConfigurationParameterMetadataAndValue(
                    transportConfigurationParameterMetadataCreator.apply(TransportConfigurationParameterMetadataCreatorInputData.createForProChannel(name)),
                    PollingHttpClient.childText(moduleParameter, "Value")
                ));
            }
        }
        return parameters;
    }

    /**
     * The channel XML as change tracking stored it with the version.
     */
    @Override
    public byte[] getObjectWhichContainsParameters(TrackedObject channel, boolean batchMode) {
        // The payload is looked up by the version's payload id within the channel's own
        // organization and returned decompressed.
        return blobStoreEntryDao.getByIdAndOrganizationId(channel.getPayloadId(), channel.getOrganizationId(), batchMode).getDecompressedPayload();
    }

    /**
     * Lists every channel on the agent's system and takes the first whose id equals objectName; if
     * none matches, an ApplicationException naming the channel and the system id is thrown.
     */
    @Override
    public byte[] getObjectWhichContainsParametersFromAgentSystem(String objectName, Agent agent, boolean batchMode) {
        // The connection settings come from the agent, so the query goes to that agent's system.
        ConnectionProperties connectionProperties = IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent);
        ProObject channel = proSimpleQueryClient.queryObjects(connectionProperties, TrackedObjectType.CHANNEL, null).stream()
            .filter(proObject -> objectName.equals(proObject.getId()))
            .findFirst()
            .orElseThrow(() -> new ApplicationException(String.format("Cannot find channel %s on system %s", objectName, agent.getSystemId())));
        // Reads the version and software component version that the query reported, so the bytes
        // belong to the listed object.
        return proSimpleQueryClient.readObjectPayload(connectionProperties, TrackedObjectType.CHANNEL, channel.getId(), channel.getVersionId(), channel.getSWCVersionId());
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
        // Name mapping needs only the source channel; the other inputs are not used.
        return sourceTrackedObject;
    }

    @Override
    protected Map<String, TransportConfigurationObjectMetadata> buildLandscapeItemToTransportConfigurationObjectMetadataMap(
        Landscape landscape, Object objectUsedToBuildObjectNamesMappingBetweenSystems, boolean batchMode
    ) {
        // The cast matches what getObjectUsedToBuildObjectNamesMappingBetweenSystems returns.
        TrackedObject sourceChannel = (TrackedObject) objectUsedToBuildObjectNamesMappingBetweenSystems;
        String sourceLandscapeItemId = landscape.getSourceLandscapeItem().getId();
        // Insertion order keeps the landscape's item order in the result.
        Map<String, TransportConfigurationObjectMetadata> result = new LinkedHashMap<>();
        for (LandscapeItem landscapeItem : landscape.getLandscapeItems()) {
            // A name mapping recorded for this channel relative to the source item wins; without
            // one the source name is used, so an unmapped item expects a channel of the same name.
            TrackedObjectNameMapping nameMapping = trackedObjectNameMappingDao.lookupMappingEntryOnSpecifiedLandscapeItemAcrossTheSameLandscape(
                landscape.getOrganizationId(), landscapeItem.getId(), TrackedObjectType.CHANNEL, sourceChannel.getName(), sourceLandscapeItemId, batchMode);
            String objectName = nameMapping != null ? nameMapping.getObjectName() : sourceChannel.getName();
            // A null result means no such channel exists on that item's agent yet.
            TrackedObject existing = trackedObjectSearchService.getLatestNotDeletedObjectByNameAndTypeAndAgentIdAndOrganizationIdAndReturnNullIfNotFound(
                objectName, TrackedObjectType.CHANNEL, landscapeItem.getAgentId(), landscape.getOrganizationId());
            // For example, an item mapped to "CC_X_PRD" with no such channel on its agent gets
            // name "CC_X_PRD", a null group id and exists false.
            result.put(landscapeItem.getId(), new TransportConfigurationObjectMetadata(objectName, existing != null ? existing.getGroupId() : null, existing != null));
        }
        return result;
    }

    /**
     * A target whose parameter keeps the target's own value (passwords) needs none here.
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
        // The transport-denied flag and earlier parameters are carried over only when the stored
        // data is channel data; otherwise everything starts empty.
        ProChannelTransportConfigurationData data = new ProChannelTransportConfigurationData();
        Map<String, TransportConfigurationParameterData> existingParameters = new HashMap<>();
        if (existingTransportConfigurationData instanceof ProChannelTransportConfigurationData existingChannelData) {
            data.setTransportDenied(existingChannelData.isTransportDenied());
            // Earlier parameters are keyed by full parameter name, so each source parameter is
            // matched with the stored one of the same name, if there is one.
            existingParameters = Utils.buildIdToObjectMap(
                getParamsForReplacementStrategy(existingChannelData),
                parameter -> parameter.getTransportConfigurationParameterMetadata().getParameterName()
            );
        }
        // Parameters keep source order and are split by name: any name containing the separator
        // goes to the module parameters, every other to the adapter attributes.
        for (TransportConfigurationParameterMetadataAndValue sourceParameter : sourceLandscapeItemParameters) {
            String name = sourceParameter.getTransportConfigurationParameterMetadata().getParameterName();
            // The predicate hands buildParameterData the inherit flag set by the metadata creator,
            // which is true only for passwords.
            TransportConfigurationParameterData parameterData = buildParameterData(landscape, sourceParameter, existingParameters.get(name),
                landscapeItemIdsProjection, sourceTrackedObject,
                metadata -> ((ProChannelTransportConfigurationParameterMetadata) metadata).isInheritFromTarget(), transportConfigurationValidationErrors);
            (name.contains(MODULE_PARAMETER_SEPARATOR) ? data.getModuleParameters() : data.getAdapterSpecificAttributeParameters()).add(parameterData);
        }
        return data;
    }

    @Override
    protected void enrichTransportConfigurationParameterEntryKeyWithLandscapeItemSystemDescription(TransportConfigurationData transportConfigurationData, Landscape landscape) {
        // The id-to-item map is built once and then used for both parameter lists.
        Map<String, LandscapeItem> idToLandscapeItemMap = Utils.buildMapFromList(landscape.getLandscapeItems(), AbstractEntity::getId, LandscapeItem::getSelf);
        enrichTransportConfigurationParameterDataList(idToLandscapeItemMap, ((ProChannelTransportConfigurationData) transportConfigurationData).getAdapterSpecificAttributeParameters());
        enrichTransportConfigurationParameterDataList(idToLandscapeItemMap, ((ProChannelTransportConfigurationData) transportConfigurationData).getModuleParameters());
    }

    /**
     * Values taken over from the stored configuration are encrypted already and stay as they are.
     */
    @Override
    protected void encryptSecretParametersIfTransportConfigurationWasFound(
        TransportConfigurationData transportConfigurationData, LandscapeItem sourceLandscapeItem, TransportConfiguration foundTransportConfiguration
    ) {
        // Found and not-found cases are handled alike; the found configuration is not consulted.
        encryptSecretParametersIfTransportConfigurationWasNotFound(transportConfigurationData, sourceLandscapeItem);
    }

    /**
     * Passwords read from the channel are plain, those of stored or migrated configurations are
     * encrypted already: only what does not decrypt gets encrypted. Open values are never stored.
     */
    @Override
    protected void encryptSecretParametersIfTransportConfigurationWasNotFound(TransportConfigurationData transportConfigurationData, LandscapeItem sourceLandscapeItem) {
        // Open values are cleared for every parameter, not only for passwords, so entries added by
        // getCurrentTransportConfiguration are dropped before saving.
        for (TransportConfigurationParameterData parameter : getParamsForReplacementStrategy(transportConfigurationData)) {
            parameter.getLandscapeItemIdToEncryptedValueInOpenFormat().clear();
            if (isPassword(parameter)) {
                GarravanCipher cipher = GarravanCipher.create();
                // A plain "secret" gets encrypted, while a value that already decrypts is kept, so
                // repeated saves do not encrypt a value twice.
                parameter.getLandscapeItemIdToValue().replaceAll((landscapeItemId, value) -> value == null || isEncrypted(cipher, value) ? value : cipher.encrypt(value));
            }
        }
    }

    @Override
    protected List<TransportConfigurationParameterData> getParamsForReplacementStrategy(TransportConfigurationData transportConfigurationData) {
        ProChannelTransportConfigurationData channelData = (ProChannelTransportConfigurationData) transportConfigurationData;
        // The new list holds the same parameter objects, adapter attributes first and then module
        // parameters, so changes made through it reach the configuration.
        List<TransportConfigurationParameterData> parameters = new ArrayList<>(channelData.getAdapterSpecificAttributeParameters());
        parameters.addAll(channelData.getModuleParameters());
        return parameters;
    }

    /**
     * Adapter attributes and module parameters take any text; PI checks them when the channel is
     * written.
     */
    @Override
    protected void validateTransportConfigurationData(Landscape landscape, TrackedObject trackedObject, TransportConfigurationData transportConfigurationData) {
        // Only logs at trace level; no validation error is ever added.
        log.trace("Channel {} takes any parameter values", trackedObject.getName());
    }

    private static boolean isPassword(TransportConfigurationParameterData parameter) {
        // Reads the flag set by the metadata creator; the cast assumes channel parameter metadata.
        return ((ProChannelTransportConfigurationParameterMetadata) parameter.getTransportConfigurationParameterMetadata()).isPassword();
    }

    private static boolean isEncrypted(GarravanCipher cipher, String value) {
        // Decides by trying to decrypt: success means encrypted, and IllegalStateException means
        // plain text.
        try {
            cipher.decrypt(value);
            return true;
        } catch (IllegalStateException ex) {
            // Any other exception from decrypt propagates to the caller.
            return false;
        }
    }
}

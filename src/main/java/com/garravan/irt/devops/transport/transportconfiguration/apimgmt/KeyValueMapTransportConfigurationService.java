/*
 * Supplies the parameter source for key value maps and reuses the API proxy transport
 * configuration logic of its parent for everything else. Entries are read either from the stored
 * payload of the synchronized map or live from the agent system through the key map entries
 * client. Both paths flatten the entries into an ordered name-to-value map through toMap, so each
 * entry name becomes one parameter.
 */
package com.garravan.irt.devops.transport.transportconfiguration.apimgmt;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.integration.apimgmt.client.ApiProxyObjectClient;
import com.garravan.integration.apimgmt.client.KeyMapEntriesClient;
import com.garravan.integration.apimgmt.entity.KeyMapEntryValue;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectNameMappingDao;
import com.garravan.irt.dao.daowrapper.TransportConfigurationDao;
import com.garravan.irt.dao.initialization.TrackedObjectModelInitializationService;
import com.garravan.irt.dao.service.LandscapeSearchService;
import com.garravan.irt.dao.service.TrackedObjectSearchService;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Transport configuration for key value maps: like the target endpoint properties of an API
 * proxy, each entry of the map is a parameter with a value per landscape item, so a target
 * system gets its own values.
 */
@Service
public class KeyValueMapTransportConfigurationService extends ApiProxyTransportConfigurationService {

    /**
     * Client for reading a map's entries live from the system behind an agent.
     */
    private final KeyMapEntriesClient keyMapEntriesClient;
    /**
     * Builds the request context for agent calls. The same instance is also passed to the parent.
     */
    private final RequestContextCreationService requestContextCreationService;

    @SuppressWarnings("java:S107")
    public KeyValueMapTransportConfigurationService(BlobStoreEntryDao blobStoreEntryDao,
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
                                                    RequestContextCreationService requestContextCreationService,
                                                    KeyMapEntriesClient keyMapEntriesClient) {
        super(blobStoreEntryDao, transportConfigurationDao, trackedObjectNameMappingDao, agentDao, landscapeSearchService, jsonObjectMapper, serverUrl,
            trimParametersInTransportConfiguration, apiProxyObjectClient, apiProxyTransportConfigurationValidator, trackedObjectDao, trackedObjectSearchService,
            trackedObjectModelInitializationService, requestContextCreationService);
        this.keyMapEntriesClient = keyMapEntriesClient;
        this.requestContextCreationService = requestContextCreationService;
    }

    @Override
    public List<TrackedObjectType> relatedObjectTypes() {
        // Registers this service under both the plain and the encrypted map type in the locator.
        return List.of(TrackedObjectType.KEY_VALUE_MAP, TrackedObjectType.ENCRYPTED_KEY_VALUE_MAP);
    }

    /**
     * The entries of the map as synchronized: its payload is the JSON list of its entries.
     */
    @Override
    public Map<String, String> getObjectWhichContainsParameters(TrackedObject keyValueMap, boolean batchMode) {
        // The payload is looked up by the map's payload id within its own organization. A missing
        // payload fails with the map's name.
        BlobStoreEntry payloadEntry = blobStoreEntryDao.getByIdAndOrganizationId(keyValueMap.getPayloadId(), keyValueMap.getOrganizationId(), batchMode);
        if (payloadEntry == null) {
            throw new ApplicationException(String.format("Cannot find payload of key value map %s", keyValueMap.getName()));
        }
        try {
            // The anonymous TypeReference keeps the generic list type, so Jackson builds
            // KeyMapEntryValue elements rather than plain maps.
            return toMap(jsonObjectMapper.readValue(payloadEntry.getDecompressedPayload(), new TypeReference<List<KeyMapEntryValue>>() {
            }));
        } catch (IOException ex) {
            // Read failures are wrapped with the map's name, and the cause is kept.
            throw new ApplicationException(String.format("Entries of key value map %s cannot be read", keyValueMap.getName()), ex);
        }
    }

    @Override
    public Map<String, String> getObjectWhichContainsParametersFromAgentSystem(String objectName, Agent agent, boolean batchMode) {
        // Reads the entries from the agent system at call time instead of from the stored payload.
        return toMap(keyMapEntriesClient.getKeyMapEntryValues(objectName, requestContextCreationService.createRequestContext(agent)));
    }

    /**
     * LinkedHashMap keeps the entry order of the list. If an entry name repeats, the later value
     * wins. Null values are kept as null.
     */
    private static Map<String, String> toMap(List<KeyMapEntryValue> keyMapEntryValues) {
        Map<String, String> entries = new LinkedHashMap<>();
        keyMapEntryValues.forEach(keyMapEntryValue -> entries.put(keyMapEntryValue.getName(), keyMapEntryValue.getValue()));
        return entries;
    }
}

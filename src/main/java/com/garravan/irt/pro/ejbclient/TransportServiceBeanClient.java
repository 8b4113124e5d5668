package com.garravan.irt.pro.ejbclient;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.transport.XiReferenceMetadata;
import com.garravan.irt.pro.ejbclient.dto.ProTransport;
import com.garravan.irt.pro.exception.ProApiException;
import com.garravan.irt.pro.integration.client.PollingHttpClient;
import com.garravan.irt.pro.simplequery.ProSimpleQueryClient;
import com.garravan.irt.util.ConnectionPropertiesUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sap.aii.ib.core.transport.api.results.ExportResult;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Exports objects of the PI/PO system into a transport file, through the transport service that
 * the program's agent component publishes on the system (it wraps the system's TransportService
 * bean). The answer holds the export file (Base64) and the transport id. The same service lists
 * the system's transports.
 */
@Slf4j
@Component
public class TransportServiceBeanClient {

    static final String REPOSITORY_EXPORT_PATH = "/GarravanAgentComponent/TransportService/repository/export";
    static final String DIRECTORY_EXPORT_PATH = "/GarravanAgentComponent/TransportService/directory/export";
    static final String REPOSITORY_TRANSPORTS_PATH = "/GarravanAgentComponent/TransportService/repository/transports";
    static final String DIRECTORY_TRANSPORTS_PATH = "/GarravanAgentComponent/TransportService/directory/transports";
    private static final String QUERY_DATE_FORMAT = "dd.MM.yyyy HH:mm:ss";

    private final PollingHttpClient pollingHttpClient;
    private final ObjectMapper objectMapper = new ObjectMapper();

    public TransportServiceBeanClient(PollingHttpClient pollingHttpClient) {
        this.pollingHttpClient = pollingHttpClient;
    }

    /**
     * The objects are named by type, key and software component id, so versions of one software
     * component export together.
     */
    public ExportResult exportRepositoryXiObjectsByTrackedObjectsHavingUnifiedSoftwareComponentId(Agent agent, List<TrackedObject> trackedObjects) {
        List<Map<String, String>> objects = new ArrayList<>();
        for (TrackedObject trackedObject : trackedObjects) {
            Map<String, String> object = new LinkedHashMap<>();
            object.put("type", trackedObject.getObjectType().name());
            object.put("key", trackedObject.getExternalId());
            object.put("name", trackedObject.getName());
            object.put("swcId", trackedObject.getSwcId());
            objects.add(object);
        }
        return export(agent, REPOSITORY_EXPORT_PATH, Map.of("objects", objects));
    }

    public ExportResult exportIntegrationDirectoryFolders(Agent agent, List<String> folderNames) {
        return export(agent, DIRECTORY_EXPORT_PATH, Map.of("folders", folderNames));
    }

    /**
     * The file transports or CTS child transports of the Repository or the Directory, each with the
     * object versions it holds (type id, object id, version id, software component version id).
     */
    public List<ProTransport> queryTransports(Agent agent, TrackedObjectType transportType) {
        RegistryType registryType = TrackedObjectType.getEsrTransportObjectTypes().contains(transportType) ? RegistryType.REPOSITORY : RegistryType.INTEGRATION_DIRECTORY;
        String path = RegistryType.REPOSITORY.equals(registryType) ? REPOSITORY_TRANSPORTS_PATH : DIRECTORY_TRANSPORTS_PATH;
        String request = TrackedObjectType.getChildTransportObjectTypes().contains(transportType) ? "CTS" : "FILE";
        ConnectionProperties connectionProperties = ConnectionPropertiesUtils.extractConnectionPropertiesFromAgent(agent);
        List<ProTransport> transports = new ArrayList<>();
        try {
            JsonNode result = objectMapper.readTree(pollingHttpClient.postJson(connectionProperties, path, objectMapper.writeValueAsBytes(Map.of("transportType", request))));
            for (JsonNode transportNode : result) {
                ProTransport transport = new ProTransport();
                transport.setTransportId(transportNode.path("transportId").asText());
                transport.setName(transportNode.path("name").asText(transport.getTransportId()));
                transport.setLastChangeDate(transportNode.hasNonNull("MODIFYDATE") ? new SimpleDateFormat(QUERY_DATE_FORMAT).parse(transportNode.get("MODIFYDATE").asText()) : null);
                transport.setChangedBy(transportNode.path("MODIFYUSER").asText(null));
                for (JsonNode object : transportNode.path("objects")) {
                    // objects of types that the program doesn't track are left out
                    TrackedObjectType objectType = ProSimpleQueryClient.toObjectType(object.path("type").asText(), registryType);
                    if (objectType == null) {
                        continue;
                    }
                    XiReferenceMetadata reference = new XiReferenceMetadata();
                    reference.setAgentId(agent.getId());
                    reference.setTrackedObjectType(objectType);
                    reference.setObjectId(object.path("objectId").asText(null));
                    reference.setVersionId(object.path("versionId").asText(null));
                    reference.setSwcId(object.path("swcId").asText(null));
                    transport.getReferences().add(reference);
                }
                transport.setPayload(objectMapper.writeValueAsBytes(transportNode));
                transports.add(transport);
            }
        } catch (IOException | ParseException ex) {
            throw new ProApiException("Transports of agent " + agent.getSystemId() + " can't be read: " + ex.getMessage(), ex);
        }
        log.debug("#queryTransports: {} {} of {}", transports.size(), transportType, agent.getSystemId());
        return transports;
    }

    private ExportResult export(Agent agent, String path, Object request) {
        ConnectionProperties connectionProperties = ConnectionPropertiesUtils.extractConnectionPropertiesFromAgent(agent);
        try {
            byte[] response = pollingHttpClient.postJson(connectionProperties, path, objectMapper.writeValueAsBytes(request));
            JsonNode result = objectMapper.readTree(response);
            if (!result.hasNonNull("exportFile")) {
                throw new ProApiException("Export of agent " + agent.getSystemId() + " returned no export file: " + new String(response, StandardCharsets.UTF_8));
            }
            log.debug("#export: {} exported from {}", path, agent.getSystemId());
            return new ExportResult(
                Base64.getDecoder().decode(result.get("exportFile").asText()),
                result.hasNonNull("transportId") ? result.get("transportId").asText() : null
            );
        } catch (IOException ex) {
            throw new ProApiException("Export from agent " + agent.getSystemId() + " failed: " + ex.getMessage(), ex);
        }
    }
}

package com.garravan.irt.pro.ejbclient;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.pro.exception.ProApiException;
import com.garravan.irt.pro.integration.client.PollingHttpClient;
import com.garravan.irt.util.ConnectionPropertiesUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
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
 * bean). The answer holds the export file (Base64) and the transport id.
 */
@Slf4j
@Component
public class TransportServiceBeanClient {

    static final String REPOSITORY_EXPORT_PATH = "/GarravanAgentComponent/TransportService/repository/export";
    static final String DIRECTORY_EXPORT_PATH = "/GarravanAgentComponent/TransportService/directory/export";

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

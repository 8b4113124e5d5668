package com.garravan.irt.pro.integration.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.util.ConnectionPropertiesUtils;

import java.io.IOException;

public final class IntegrationDirectoryUtils {

    private static final ObjectMapper JSON_MAPPER = JsonMapper.builder()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        .configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true)
        .build();

    private static final ObjectMapper XML_MAPPER = XmlMapper.builder()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        .configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true)
        .build();

    private IntegrationDirectoryUtils() {
    }

    public static ConnectionProperties extractConnectionPropertiesFromAgent(Agent agent) {
        return ConnectionPropertiesUtils.extractConnectionPropertiesFromAgent(agent);
    }

    /**
     * Reads a communication channel as stored with its tracked object, in XML or JSON.
     */
    public static CommunicationChannel deserializeCommunicationChannel(byte[] payload) {
        try {
            boolean xml = payload.length > 0 && new String(payload, 0, Math.min(payload.length, 64)).trim().startsWith("<");
            return (xml ? XML_MAPPER : JSON_MAPPER).readValue(payload, CommunicationChannel.class);
        } catch (IOException ex) {
            throw new ApplicationException("Can't read communication channel: " + ex.getMessage(), ex);
        }
    }
}

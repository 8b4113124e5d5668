/*
 * Decodes communication channels and 7.50 integrated configurations that were stored as bytes,
 * choosing the XML or the JSON mapper by looking at the start of the data. It also passes
 * connection-property extraction through to ConnectionPropertiesUtils. Both mappers are shared
 * static instances, which Jackson permits once they are configured.
 */
package com.garravan.irt.pro.integration.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.util.ConnectionPropertiesUtils;

import java.io.IOException;

public final class IntegrationDirectoryUtils {

    /**
     * Unknown properties are ignored and property names match regardless of case, so stored data
     * with extra or differently cased fields still loads. The XML mapper below uses the same two
     * settings.
     */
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

    /**
     * This is a plain delegation, so the result is whatever ConnectionPropertiesUtils returns for
     * the agent.
     */
    public static ConnectionProperties extractConnectionPropertiesFromAgent(Agent agent) {
        return ConnectionPropertiesUtils.extractConnectionPropertiesFromAgent(agent);
    }

    /**
     * Reads a communication channel as stored with its tracked object, in XML or JSON.
     */
    public static CommunicationChannel deserializeCommunicationChannel(byte[] payload) {
        return deserialize(payload, CommunicationChannel.class, "communication channel");
    }

    /**
     * Reads an integrated configuration (7.50 form) as stored with its tracked object, in XML or JSON.
     */
    public static IntegratedConfiguration750 deserializeIntegratedConfiguration(byte[] payload) {
        return deserialize(payload, IntegratedConfiguration750.class, "integrated configuration");
    }

    private static <T> T deserialize(byte[] payload, Class<T> type, String title) {
        try {
            // Only the first 64 bytes are inspected. After trimming whitespace, a leading '<'
            // means XML, and anything else goes to the JSON mapper, including an empty payload. A
            // null payload throws NullPointerException here, and that exception is not wrapped.
            boolean xml = payload.length > 0 && new String(payload, 0, Math.min(payload.length, 64)).trim().startsWith("<");
            return (xml ? XML_MAPPER : JSON_MAPPER).readValue(payload, type);
        } catch (IOException ex) {
            // Parse failures become an ApplicationException that names the object kind, e.g.
            // "Can't read communication channel: ..." followed by the parser's message.
            throw new ApplicationException("Can't read " + title + ": " + ex.getMessage(), ex);
        }
    }
}

package com.garravan.irt.changetracking.iflowconfiguration;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.irt.common.exception.ApplicationException;

import java.io.IOException;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Reads the payload of an iFlow configuration object, the JSON list of externalized parameters
 * that CpiTrackedObjectsFactory stores.
 */
@Slf4j
@Component
public class IFlowConfigurationParser {

    private static final ObjectMapper JSON_MAPPER = new ObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public List<CpiExternalConfiguration> parse(byte[] payload) {
        try {
            return JSON_MAPPER.readValue(payload, new TypeReference<List<CpiExternalConfiguration>>() {
            });
        } catch (IOException ex) {
            throw new ApplicationException("Cannot parse iFlow configuration payload", ex);
        }
    }
}

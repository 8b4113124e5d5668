/*
 * Builds the ScenarioMapping of an organization by reading one property and turning its JSON value
 * into a map from scenario id to test scenario id with the injected Jackson ObjectMapper.
 */
package com.garravan.irt.dao.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.common.model.testingtool.ScenarioMapping;
import com.garravan.irt.dao.daowrapper.PropertyDao;

import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * The mapping is kept as a JSON object in the organization's property "scenarioMapping"; no
 * property means no scenario is replaced.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ScenarioMappingSearchService {

    /**
     * Package-private, so classes in this package can use the same property name.
     */
    static final String SCENARIO_MAPPING_PROPERTY_NAME = "scenarioMapping";

    private final PropertyDao propertyDao;
    private final ObjectMapper objectMapper;

    public ScenarioMapping getScenarioMapping(String organizationId, boolean batchMode) {
        // The result always carries the organization id, even when nothing is stored.
        ScenarioMapping scenarioMapping = new ScenarioMapping();
        scenarioMapping.setOrganizationId(organizationId);
        Property property = propertyDao.getByOrganizationIdAndName(organizationId, SCENARIO_MAPPING_PROPERTY_NAME, batchMode);
        // A value that is empty or only whitespace is treated like a missing property, and the
        // mapping is returned without id or map.
        if (property == null || StringUtils.isBlank(property.getValue())) {
            return scenarioMapping;
        }
        // The mapping's id is the id of the property row that holds it.
        scenarioMapping.setId(property.getId());
        try {
            // The JSON must be an object of string values; e.g. {"s1":"t1"} maps s1 to t1, while a
            // JSON array fails and is rethrown as ApplicationException with the parse error kept
            // as its cause.
            scenarioMapping.setScenarioIdToTestScenarioId(objectMapper.readValue(property.getValue(), new TypeReference<Map<String, String>>() { }));
        } catch (JsonProcessingException ex) {
            throw new ApplicationException("Stored scenario mapping cannot be read", ex);
        }
        return scenarioMapping;
    }
}

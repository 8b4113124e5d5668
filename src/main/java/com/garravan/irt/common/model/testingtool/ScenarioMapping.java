package com.garravan.irt.common.model.testingtool;

import com.garravan.irt.common.model.AbstractEntity;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Which test scenario of an organization stands in for which productive scenario while test cases
 * run.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class ScenarioMapping extends AbstractEntity {

    private String organizationId;

    /**
     * Keys are productive scenario ids, values test scenario ids; unique keys allow one test
     * scenario per productive one.
     */
    private Map<String, String> scenarioIdToTestScenarioId = new HashMap<>();
}

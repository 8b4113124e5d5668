/*
 * Maps each agent integration object to the test objects its recorded messages are run against,
 * naming the test system agent for each. The nested lists start empty, though an all-args
 * constructor can set them to any list, including null.
 */
package com.garravan.irt.common.model.mappingconfiguration;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Which test objects the recorded messages of each agent object are run against.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class MappingConfiguration {

    private List<AgentIntegrationObject> agentIntegrationObjects = new ArrayList<>();

    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    @AllArgsConstructor
    public static class AgentIntegrationObject {

        private String agentIntegrationObjectId;

        /**
         * One agent object can map to several test objects, which may be on different test
         * systems.
         */
        private List<TestIntegrationObject> testIntegrationObjects = new ArrayList<>();
    }

    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    @AllArgsConstructor
    public static class TestIntegrationObject {

        private String testIntegrationObjectId;

        private String testSystemAgentId;
    }
}

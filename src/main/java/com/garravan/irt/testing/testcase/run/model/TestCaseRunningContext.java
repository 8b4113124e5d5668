package com.garravan.irt.testing.testcase.run.model;

import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.common.model.TestingTemplateRun;
import com.garravan.irt.common.model.enumeration.TestCaseType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Everything the test case runner needs, loaded and checked by the preparation service: the test
 * cases, the objects and agents they run on, and the options of the run.
 */
@Getter
@Setter
public class TestCaseRunningContext {

    private String organizationId;

    /**
     * Holds only test cases that passed preparation; the preparation service removes a test case
     * whose scenario could not be prepared.
     */
    private final Map<String, TestCase> testCaseMap = new HashMap<>();

    private final Map<String, IntegrationObject> integrationObjectMap = new HashMap<>();

    private final Map<String, Agent> agentMap = new HashMap<>();

    /**
     * Test case id to the test object ids it runs on, in link or mapping order; only test cases
     * that will run have an entry.
     */
    private final Map<String, List<String>> testCaseIdToTestIntegrationObjectIdsMap = new HashMap<>();

    // Key: test case id and test object id.
    private final Map<Pair<String, String>, CommunicationChannelID> testCaseIdAndTestIntegrationObjectIdToXiSenderChannelIdMap = new HashMap<>();

    /**
     * A test case that is left out gets a warning here instead of failing the whole run.
     */
    private final List<String> warningMessages = new ArrayList<>();

    private List<String> testCaseIdsWhichShouldBeRun = new ArrayList<>();

    // Overrides the type of every test case when set.
    private TestCaseType testCaseType;

    private boolean activateChangeList;

    private boolean updateChannelsWithPassword;

    private List<String> integrationObjectIdsWithPassword;

    private TestingTemplateRun linkedTestingTemplateRun;

    private TestingTemplate linkedTestingTemplate;
}

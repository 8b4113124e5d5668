/*
 * Builds TestCaseCreationRequest objects for manually created test cases, which
 * CommonTestCaseCreationService then turns into test cases. One overload takes its options from
 * the user's manual request and the agent object; the other copies them from an existing test case
 * whose messages are split into new test cases. Both set agent, test objects, message groups,
 * creator, optional suite id and batch flag the same way. Both also give each request a fresh
 * random group id, which appears in the audit text of the creation.
 */
package com.garravan.irt.testing.testcase.creation.domain;

import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.SourceOfData;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.common.model.UserShortInfo;
import com.garravan.irt.testing.testcase.creation.dto.CreateTestcasesManuallyRequest;
import com.garravan.irt.testing.testcase.creation.dto.TestCaseCreationRequest;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Builds creation requests for manually uploaded messages, from the upload options or from an
 * existing test case that is split up.
 */
public final class ManualTestCaseCreationFactory {

    /**
     * Same value CommonTestCaseCreationService checks, so sending it makes each test case title
     * come from its message and partner.
     */
    private static final String DEFAULT_TITLE = "default";

    private ManualTestCaseCreationFactory() {
    }

    public static TestCaseCreationRequest createTestCaseCreationRequest(
        CreateTestcasesManuallyRequest createTestcasesManuallyRequest,
        IntegrationObject agentObject,
        List<String> testObjectIds,
        Map<String, Pair<List<Message>, Map<String, List<Message>>>> messageGroups,
        UserShortInfo currentUser,
        TestingTemplate testingTemplate,
        boolean batchMode
    ) {
        // Confidentiality comes from the agent, a blank title becomes the default marker, and the
        // migration flag is always false.
        return TestCaseCreationRequest.builder()
            .filteredGroupedMessagesForTestcaseCreation(messageGroups)
            .agentObjectId(agentObject.getId())
            .hasConfidentialData(agentObject.getAgent().isHasConfidentialData())
            .testObjectIds(testObjectIds)
            .agent(agentObject.getAgent())
            .creatorUserName(currentUser.getName())
            .testingTemplateId(testingTemplate != null ? testingTemplate.getId() : null)
            .testcaseTitle(StringUtils.defaultIfBlank(createTestcasesManuallyRequest.getTestCaseTitle(), DEFAULT_TITLE))
            .testcaseType(createTestcasesManuallyRequest.getTestCaseType())
            .groupId(UUID.randomUUID().toString())
            .migratedFromProToCpi(false)
            .landscapeId(createTestcasesManuallyRequest.getLandscapeId())
            .sourceOfData(manualSourceOfData())
            .batchMode(batchMode)
            .build();
    }

    /**
     * The new test cases take type, landscape and migration state from the test case they are
     * split from.
     */
    public static TestCaseCreationRequest createTestCaseCreationRequest(
        TestCase templateTestCase,
        IntegrationObject agentObject,
        List<String> testObjectIds,
        Map<String, Pair<List<Message>, Map<String, List<Message>>>> messageGroups,
        UserShortInfo currentUser,
        TestingTemplate testingTemplate,
        boolean batchMode
    ) {
        // The title is always the default marker, so each new test case is titled from its own
        // message and partner. Confidentiality, type, landscape and migration flag are copied from
        // the original, and its source of data is kept when set, else the manual one is used.
        return TestCaseCreationRequest.builder()
            .filteredGroupedMessagesForTestcaseCreation(messageGroups)
            .agentObjectId(agentObject.getId())
            .hasConfidentialData(templateTestCase.isHasConfidentialData())
            .testObjectIds(testObjectIds)
            .agent(agentObject.getAgent())
            .creatorUserName(currentUser.getName())
            .testingTemplateId(testingTemplate != null ? testingTemplate.getId() : null)
            .testcaseTitle(DEFAULT_TITLE)
            .testcaseType(templateTestCase.getTestCaseType())
            .groupId(UUID.randomUUID().toString())
            .migratedFromProToCpi(templateTestCase.getDeserializedAdditionalData().isMigratedFromProToCpi())
            .landscapeId(templateTestCase.getLandscapeId())
            .sourceOfData(templateTestCase.getDeserializedAdditionalData().getSourceOfData() != null
                ? templateTestCase.getDeserializedAdditionalData().getSourceOfData()
                : manualSourceOfData())
            .batchMode(batchMode)
            .build();
    }

    // Uploaded files have no recording or migration behind them.
    private static SourceOfData manualSourceOfData() {
        // Also the fallback for a split test case whose additional data has no source of data.
        return SourceOfData.unknown();
    }
}

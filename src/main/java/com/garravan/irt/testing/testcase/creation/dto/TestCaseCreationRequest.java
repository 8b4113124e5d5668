package com.garravan.irt.testing.testcase.creation.dto;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.SourceOfData;
import com.garravan.irt.common.model.enumeration.TestCaseType;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

import org.apache.commons.lang3.tuple.Pair;

/**
 * What the common creation step needs to turn grouped messages into test cases. The groups map a
 * message group id to its inbound messages and its outbound messages by outbound group id.
 */
@Getter
@Builder
@ToString(exclude = "filteredGroupedMessagesForTestcaseCreation")
public class TestCaseCreationRequest {

    /**
     * Left out of toString, since it carries every grouped message of the request.
     */
    private final Map<String, Pair<List<Message>, Map<String, List<Message>>>> filteredGroupedMessagesForTestcaseCreation;

    private final String agentObjectId;

    private final boolean hasConfidentialData;

    private final List<String> testObjectIds;

    private final Agent agent;

    private final String creatorUserName;

    private final String testingTemplateId;

    // "default" lets the title be built from the message and partner of each test case.
    private final String testcaseTitle;

    private final TestCaseType testcaseType;

    // Shared by all test cases created by one request; shown in their audit entries.
    private final String groupId;

    private final boolean migratedFromProToCpi;

    private final String landscapeId;

    private final SourceOfData sourceOfData;

    /**
     * Like the other flags, this is false when the builder does not set it. Object fields not set
     * on the builder stay null.
     */
    private final boolean batchMode;
}

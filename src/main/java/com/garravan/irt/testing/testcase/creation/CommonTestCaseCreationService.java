/*
 * Creates test cases from message groups that were already grouped and filtered.
 * createTestCasesWithValidationStep checks the request's agent, type, licence and test object
 * platforms, then calls createTestCases, which is public and does none of these checks itself.
 * createTestCases collects the groups under a key built from the message and partner of each
 * group's first inbound message. For each key it builds and inserts one test case through
 * buildTestCase, links it to the test objects and the optional testing template, and moves every
 * inbound and outbound message of those groups to it. A single audit entry for all created test
 * cases is saved at the end, and only if at least one was created.
 */
package com.garravan.irt.testing.testcase.creation;

import com.garravan.irt.audit.AuditService;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.TestCaseDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.testing.testcase.creation.dto.TestCaseCreationRequest;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Service;

/**
 * Turns grouped messages into test cases: one test case per message and partner of the groups'
 * inbound messages, linked to its test objects and test suite, with the messages moved to it.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CommonTestCaseCreationService {

    /**
     * A request title equal to this value, like a blank one, makes buildTestCase derive the title
     * from message and partner; ManualTestCaseCreationFactory sends the same value.
     */
    private static final String DEFAULT_TITLE = "default";

    private final TestCaseDao testCaseDao;
    private final MessageDao messageDao;
    private final IntegrationObjectSearchService integrationObjectSearchService;
    private final TestCaseLicenceValidator testCaseLicenceValidator;
    private final AuditService auditService;

    /**
     * Checks the licence, the test case type and the test objects before anything is created.
     */
    public Map<String, TestCase> createTestCasesWithValidationStep(TestCaseCreationRequest request) {
        Agent agent = request.getAgent();
        // The agent is needed for platform, organization and system id further on, so a missing
        // agent stops the request before any lookup.
        if (agent == null) {
            throw new ApplicationException("System of the test cases is unknown");
        }
        if (request.getTestcaseType() == null) {
            throw new ApplicationException("Test case type must be set");
        }
        // Runs before the test objects are loaded; the migration flag decides which licence end
        // date is checked, and test case running is checked for the agent's platform.
        testCaseLicenceValidator.validateLicenseForTestCaseCreation(agent.getPlatform(), request.isMigratedFromProToCpi(), agent.getOrganizationId(), request.isBatchMode());
        // A null list checks nothing here; createTestCases then links the agent object instead.
        for (String testObjectId : CollectionUtils.emptyIfNull(request.getTestObjectIds())) {
            // A test object on another platform aborts the whole request before anything is
            // inserted.
            IntegrationObject testObject = integrationObjectSearchService.getIntegrationObjectById(testObjectId, agent.getOrganizationId(), request.isBatchMode());
            if (testObject.getPlatform() != agent.getPlatform()) {
                throw new ApplicationException(String.format("Test object %s is not on a %s system", testObjectId, agent.getPlatform()));
            }
        }
        return createTestCases(request);
    }

    /**
     * Keys of the result are "message|partner". Without test objects the test cases run on their
     * own agent object.
     */
    public Map<String, TestCase> createTestCases(TestCaseCreationRequest request) {
        // Groups with the same message and partner share one test case, and insertion order is
        // kept. E.g. groups G1 (ORDERS, P1), G2 (ORDERS, P1) and G3 (INVOIC, P1) give two keys,
        // "ORDERS|P1" with G1 and G2, and "INVOIC|P1" with G3.
        Map<String, List<Pair<List<Message>, Map<String, List<Message>>>>> groupsByMessageAndPartner = new LinkedHashMap<>();
        request.getFilteredGroupedMessagesForTestcaseCreation().values().forEach(group -> {
            // Each group needs at least one inbound message, otherwise get(0) throws;
            // MessageGroupProcessor drops such groups when its filterIncompleteGroups flag is set.
            Message.AdditionalData firstInbound = group.getLeft().get(0).getDeserializedAdditionalData();
            groupsByMessageAndPartner
                .computeIfAbsent(buildKey(firstInbound.getMessage(), firstInbound.getPartner()), key -> new ArrayList<>())
                .add(group);
        });

        // Without test objects, the agent object is the only test object every test case is linked
        // to.
        List<String> testObjectIds = CollectionUtils.isNotEmpty(request.getTestObjectIds())
            ? request.getTestObjectIds()
            : List.of(request.getAgentObjectId());
        Map<String, TestCase> createdTestCases = new LinkedHashMap<>();
        groupsByMessageAndPartner.forEach((key, groups) -> {
            // The first inbound message of the first group under the key is the message the key
            // was built from, so the test case's message and partner match its key.
            Message firstInboundMessage = groups.get(0).getLeft().get(0);
            TestCase testCase = buildTestCase(request, firstInboundMessage);
            // The links and message updates below use testCase.getId(), so they come after the
            // insert.
            testCaseDao.insert(testCase, request.isBatchMode());
            testObjectIds.forEach(testObjectId -> testCaseDao.addLinkToTestObject(testCase.getId(), testObjectId));
            if (request.getTestingTemplateId() != null) {
                testCaseDao.addLinkToTestingTemplate(testCase.getId(), request.getTestingTemplateId());
            }
            for (Pair<List<Message>, Map<String, List<Message>>> group : groups) {
                // A copy, so adding the outbound messages leaves the group's inbound list
                // unchanged; inbound messages are updated first, then each outbound group in
                // order.
                List<Message> messages = new ArrayList<>(group.getLeft());
                group.getRight().values().forEach(messages::addAll);
                messages.forEach(message -> {
                    message.setTestCaseId(testCase.getId());
                    message.serializeAdditionalData();
                    messageDao.update(message, request.isBatchMode());
                });
            }
            // Result keys are the grouping keys, so a caller can find the test case for a message
            // and partner.
            createdTestCases.put(key, testCase);
        });

        // With no groups nothing was created and no audit entry is written.
        if (!createdTestCases.isEmpty()) {
            // The text switches between singular and plural by count, e.g. three test cases give
            // "Test Cases were created (<groupId>)".
            AuditEntry auditEntry = AuditService.objectLifecycleAuditEntry(
                request.getCreatorUserName(),
                EventName.CREATED,
                String.format(createdTestCases.size() > 1 ? "Test Cases were created (%s)" : "Test Case was created (%s)", request.getGroupId()),
                request.getAgent().getOrganizationId()
            );
            // Every created test case is linked to the one entry rather than getting an entry of
            // its own.
            createdTestCases.values().forEach(testCase -> AuditService.addTestCaseLinkToAuditEntry(auditEntry, testCase));
            auditService.saveInTheSameTransactionWithBatchMode(List.of(auditEntry));
        }
        log.info("{} test cases were created for agent object {}", createdTestCases.size(), request.getAgentObjectId());
        return createdTestCases;
    }

    /**
     * Combines request-wide settings with the message, partner and processing type of the given
     * inbound message; the result is not yet stored.
     */
    private TestCase buildTestCase(TestCaseCreationRequest request, Message firstInboundMessage) {
        Message.AdditionalData messageAdditionalData = firstInboundMessage.getDeserializedAdditionalData();
        TestCase testCase = new TestCase();
        testCase.setOrganizationId(request.getAgent().getOrganizationId());
        // E.g. title "default" or blank, message "ORDERS" and partner null give "ORDERS"; any
        // other title is used unchanged.
        testCase.setTitle(DEFAULT_TITLE.equals(request.getTestcaseTitle()) || StringUtils.isBlank(request.getTestcaseTitle())
            ? buildDefaultTitle(messageAdditionalData.getMessage(), messageAdditionalData.getPartner())
            : request.getTestcaseTitle());
        testCase.setTestCaseType(request.getTestcaseType());
        testCase.setLandscapeId(request.getLandscapeId());
        testCase.setAgentObjectId(request.getAgentObjectId());
        testCase.setAgentSystemId(request.getAgent().getSystemId());
        testCase.setMessage(messageAdditionalData.getMessage());
        testCase.setPartner(messageAdditionalData.getPartner());
        testCase.setProcessingType(firstInboundMessage.getProcessingType());
        testCase.setHasConfidentialData(request.isHasConfidentialData());
        testCase.setCreationDate(new Date());
        testCase.setCreatedBy(request.getCreatorUserName());
        // Agent id, migration flag and source of data are set on the deserialized additional data
        // and serialized at the end, before the test case goes to insert.
        TestCase.AdditionalData additionalData = testCase.getDeserializedAdditionalData();
        additionalData.setAgentId(request.getAgent().getId());
        additionalData.setMigratedFromProToCpi(request.isMigratedFromProToCpi());
        additionalData.setSourceOfData(request.getSourceOfData());
        testCase.serializeAdditionalData();
        return testCase;
    }

    /**
     * The trim removes the joining space when a part is missing: ("ORDERS", null) gives "ORDERS",
     * (null, "P1") gives "P1", and two empty parts give "Test case".
     */
    private static String buildDefaultTitle(String message, String partner) {
        String title = String.join(" ", StringUtils.defaultString(message), StringUtils.defaultString(partner)).trim();
        return title.isEmpty() ? "Test case" : title;
    }

    /**
     * Null and empty parts give the same key, e.g. ("ORDERS", null) and ("ORDERS", "") both give
     * "ORDERS|".
     */
    private static String buildKey(String message, String partner) {
        return StringUtils.defaultString(message) + "|" + StringUtils.defaultString(partner);
    }
}

/*
 * Changes test cases that already exist: it merges them, trims their recorded messages, moves them
 * to another integration object, deletes them or only their runs, recomputes message order
 * numbers, links them to test objects and testing templates, and rebuilds expected outbound
 * messages from a test run. Every public method is transactional, so the DAO writes and audit
 * entries of one call commit or roll back together. Each method looks up entities within the given
 * organization, validates them, changes them through the DAOs and, where it records an action,
 * adds an audit entry in the same transaction. The only state held between calls is the injected
 * collaborators and one configuration flag; each method picks its DAO batch mode through a local
 * variable. B2B reassignment runs through a chain of private helpers, and rebuilding from a test
 * run first gathers its data with the inner query object, then passes it to the message copier.
 */
package com.garravan.irt.testing.testcase;

import com.garravan.commons.Assert;
import com.garravan.commons.Utils;
import com.garravan.irt.audit.AuditService;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestCaseSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestingTemplateSearchCriteria;
import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.ComparisonSettings;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.IntegrationObject.RecordingConfiguration;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.SourceOfData;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestObjectToTestCaseLink;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.common.model.TestingTemplateToTestCaseLink;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.UserShortInfo;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TestCaseSourceDataType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.MessageDataDao;
import com.garravan.irt.dao.daowrapper.MessageRunDao;
import com.garravan.irt.dao.daowrapper.TestCaseDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.dao.daowrapper.TestingTemplateDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.service.AgentSearchService;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.dao.service.LandscapeSearchService;
import com.garravan.irt.dao.service.TestCaseSearchService;
import com.garravan.irt.dao.service.UserSearchService;
import com.garravan.irt.testing.rest.publicapi.v1.dto.testcase.TestCaseUpdateRequestV1;
import com.garravan.irt.testing.sharedconfig.SharedConfigService;
import com.garravan.irt.testing.testcase.creation.CommonTestCaseCreationService;
import com.garravan.irt.testing.testcase.creation.MessageGroupProcessor;
import com.garravan.irt.testing.testcase.creation.TestingTemplateProcessor;
import com.garravan.irt.testing.testcase.creation.domain.ManualTestCaseCreationFactory;
import com.garravan.irt.testing.testcase.creation.domain.b2b.B2BParameters;
import com.garravan.irt.testing.testcase.creation.domain.b2b.B2BParametersParser;
import com.garravan.irt.testing.testcase.creation.domain.b2b.B2BScenarioMatcher;
import com.garravan.irt.testing.testcase.dto.UpdateLandscapeLinkForTestCasesRequest;
import com.garravan.irt.testing.testcase.dto.UpdateTestCaseRequest;
import com.garravan.irt.testing.testcase.message.ExternalBaselineOrderNumberResolver;
import com.garravan.irt.testing.testcase.message.MessageDataService;
import com.garravan.irt.testing.testcase.message.MessageService;
import com.garravan.irt.testing.testcase.message.OrderNumberHelper;
import com.garravan.irt.testing.testcase.run.TestRunService;
import com.garravan.irt.testing.testcase.run.dto.TrimTestCasesRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static com.garravan.irt.common.model.Message.initMessageAndPartnerByB2BScenarioObjectData;
import static com.garravan.irt.common.model.enumeration.Direction.INBOUND;
import static com.garravan.irt.common.model.enumeration.Direction.OUTBOUND;
import static com.garravan.irt.common.model.enumeration.IntegrationObjectType.B2B_SCENARIO;
import static com.garravan.irt.common.model.enumeration.IntegrationObjectType.IFLOW;
import static com.garravan.irt.common.model.enumeration.Platform.CPI;
import static com.garravan.irt.common.model.testcaserunning.TestCaseRunningMode.RUN_WITH_NORMAL_DATA;
import static com.garravan.irt.common.model.util.CpiIntegrationConstants.buildIrtTestObjectName;
import static java.lang.String.format;
import static java.util.UUID.randomUUID;

/**
 * Spring service bean whose final fields are filled by the Lombok-generated constructor. The
 * methods share no mutable state, so concurrent calls interact only through the database.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TestCaseManagementService {

    /**
     * Title used to find the testing template that gets the new test cases split off during
     * automatic reassignment. If no template with this title is found, one is created with it, so
     * changing the text stops later calls from reusing templates created earlier.
     */
    private static final String DEFAULT_TEMPLATE_NAME_FOR_REASSIGNED = "B2B test cases created during reassigning";

    /**
     * Direct DAO wrappers; most of their calls take a batchMode flag chosen per method.
     */
    private final AgentDao agentDao;
    private final MessageDao messageDao;
    private final TestCaseDao testCaseDao;
    private final MessageDataDao messageDataDao;
    private final MessageRunDao messageRunDao;
    private final TicketDao ticketDao;
    private final TestRunDao testRunDao;
    private final TestRunResultDao testRunResultDao;
    private final TestingTemplateDao testingTemplateDao;
    private final BlobStoreEntryDao blobStoreEntryDao;

    /**
     * Read-side search services. Most calls pass the same batchMode as the surrounding DAO calls.
     */
    private final UserSearchService userSearchService;
    private final AgentSearchService agentSearchService;
    private final TestCaseSearchService testCaseSearchService;
    private final LandscapeSearchService landscapeSearchService;

    /**
     * Higher-level services that handle cascading deletes, message data, test runs, audit and test
     * case creation.
     */
    private final MessageService messageService;
    private final MessageDataService messageDataService;
    private final TestRunService testRunService;
    private final IntegrationObjectSearchService integrationObjectSearchService;
    private final AuditService auditService;
    private final CommonTestCaseCreationService commonTestCaseCreationService;
    private final SharedConfigService sharedConfigService;
    private final TestingTemplateProcessor testingTemplateProcessor;

    /**
     * Read from configuration and false when the property is absent. Its only use is as an
     * argument to OrderNumberHelper.calculateOrderNumber.
     */
    @Value("${irt.testing.use-only-alphanumeric-order-numbers:false}")
    private boolean forciblyUseOnlyAlphanumericOrderNumbers;

    /**
     * Merges test cases into the first one the search returns: the other test cases' messages move
     * to it, its test runs are removed and the others are deleted. The caller's list is changed in
     * place (remove), so it must be modifiable; an immutable list such as List.of fails there.
     * Example: ids [A, B, C] with A returned first: B's and C's messages are repointed to A, A's
     * runs are deleted, then B and C are deleted.
     */
    @Transactional
    public void mergeTestCases(List<String> testCaseIds, String organizationId) {
        log.debug("#mergeTestCases(List<String> testCaseIds, String organizationId): {}, {}", testCaseIds, organizationId);
        TestCaseSearchCriteria testCaseSearchCriteria = new TestCaseSearchCriteria(organizationId);
        testCaseSearchCriteria.setTestCaseIds(testCaseIds);

        // Only ids belonging to the organization are returned, so foreign ids never become the
        // survivor.
        List<TestCase> testCases = testCaseDao.searchByCriteria(testCaseSearchCriteria, false);

        // Stops the merge through Assert.notEmpty when none of the ids exist in the organization.
        Assert.notEmpty(testCases, "Test cases are not found");

        // Each other test case is compared only with the first, using areMergingFieldsEqual. One
        // mismatch aborts the merge before anything is written.
        TestCase firstTestCase = null;
        for (TestCase testCase : testCases) {
            if (firstTestCase == null) {
                firstTestCase = testCase;
            } else if (!firstTestCase.areMergingFieldsEqual(testCase)) {
                throw new ApplicationException("It is possible to merge only testcases which have the same Agent Object, Message and Partner");
            }
        }

        // The remaining ids are the ones to delete. If only one test case was given, the list
        // becomes empty, and deleteTestCases then fails its non-empty assertion.
        testCaseIds.remove(firstTestCase.getId());
        log.debug("testCaseIds to remove: {}", testCaseIds);

        // When a source of data is set, it is replaced by a merging description built from the old
        // integration object name and the survivor's agent system id.
        if (Optional.ofNullable(firstTestCase.getDeserializedAdditionalData().getSourceOfData()).isPresent()) {
            firstTestCase.getDeserializedAdditionalData().setSourceOfData(
                createSourceOfDataFromMergedTestCases(
                    firstTestCase.getDeserializedAdditionalData().getSourceOfData().getIntegrationObjectName(),
                    firstTestCase.getAgentSystemId()
                )
            );
            // Serializing before the update makes the stored additional data carry the new source
            // of data.
            firstTestCase.serializeAdditionalData();
            testCaseDao.update(firstTestCase, false);
        } else {
            firstTestCase.getDeserializedAdditionalData().setSourceOfData(SourceOfData.unknown());
        }
        // Must run before deleteTestCases, which searches messages by the deleted test case ids
        // and deletes them. Repointing first keeps the merged messages alive under the survivor.
        messageDao.updateTestCaseIdByTestCaseIds(firstTestCase.getId(), testCaseIds, false);

        // Removes only the survivor's test runs; its test case row and its now larger message set
        // stay.
        cleanTestCases(Collections.singletonList(firstTestCase.getId()), organizationId);
        deleteTestCases(testCaseIds, organizationId);
    }

    /**
     * For each listed test case, keeps the first N inbound messages in the order the DAO returned
     * them. It deletes every message in the groups of the remaining inbound messages, including
     * their outbound messages.
     */
    @Transactional
    public void trimTestCases(TrimTestCasesRequest request, String organizationId) {
        log.debug("#trimTestCases(TrimTestCasesRequest request, String organizationId): {}, {}", request, organizationId);

        // Non-batch mode is used for every DAO call in this method.
        final boolean batchMode = false;

        // A null or empty id list is a no-op, with no queries.
        if (CollectionUtils.isEmpty(request.getTestCaseIds())) {
            return;
        }

        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
        messageSearchCriteria.setTestCaseIds(request.getTestCaseIds());
        List<Message> messages = messageDao.searchByCriteria(messageSearchCriteria, batchMode);
        // Buckets only inbound messages per test case id and keeps their search order, which
        // decides which ones count as the first N.
        Map<String, List<Message>> testCaseIdToListOfInboundMap = new HashMap<>();
        for (Message message : messages) {
            if (Direction.INBOUND.equals(message.getDirection())) {
                if (testCaseIdToListOfInboundMap.containsKey(message.getTestCaseId())) {
                    testCaseIdToListOfInboundMap.get(message.getTestCaseId()).add(message);
                } else {
                    List<Message> inboundMessages = new ArrayList<>();
                    inboundMessages.add(message);
                    testCaseIdToListOfInboundMap.put(message.getTestCaseId(), inboundMessages);
                }
            }
        }
        Set<String> groupIdForDelete = new HashSet<>();
        for (Map.Entry<String, List<Message>> testCaseIdToListOfInboundEntry : testCaseIdToListOfInboundMap.entrySet()) {
            List<Message> inboundMessages = testCaseIdToListOfInboundEntry.getValue();
            // Starts at the keep count. Example: keep 2 of 5 inbound messages, so the groups of
            // indices 2, 3 and 4 are marked for deletion. When the count is at least the list
            // size, nothing is marked.
            for (int index = request.getCountOfKeptMessages(); index < inboundMessages.size(); index++) {
                groupIdForDelete.add(inboundMessages.get(index).getGroupId());
            }
        }
        // Narrows the loaded messages to those in the marked groups, so outbound messages in the
        // same groups are deleted too.
        if (!groupIdForDelete.isEmpty()) {
            messages.removeIf(message -> !groupIdForDelete.contains(message.getGroupId()));

            // References from test run results and message runs are set to null before the delete,
            // so no run data still points at the deleted messages.
            List<String> messageIds = Utils.getValuesList(messages, Message::getId);
            testRunResultDao.updateInboundMsgIdAndExpectedOutbMsgIdWithNullValuesByMessageIds(messageIds, batchMode);
            messageRunDao.updateInboundMsgIdWithNullValuesByMessageIds(messageIds, batchMode);

            messageService.delete(messages, organizationId);
        }
    }

    /**
     * Re-sorts a B2B scenario test case by parsing each message group's inbound payload and
     * matching it against the B2B scenarios of the same agent. If every group matches one
     * scenario, the test case is moved in place. Otherwise the matched groups are split into new
     * test cases. Returns the keys of the new test cases, or an empty list when none were created.
     */
    @Transactional
    public List<String> reassignTestCaseAutomatically(String testCaseId, UserShortInfo currentUser) {
        log.debug("#reassignTestCaseAutomatically: testCaseId: {}, currentUser: {}", testCaseId, currentUser);

        // Opens the DAO batch session before any batch-mode work, including the batch-mode test
        // case creation further down.
        testCaseDao.initBatchSession();
        final boolean batchMode = true;

        TestCase testCase = testCaseDao.getByIdAndOrganizationId(testCaseId, currentUser.getOrganizationId());
        if (testCase == null) {
            throw new IllegalArgumentException("Test Case with id %s not found".formatted(testCaseId));
        }

        // Snapshot of the linked test object ids, taken before any change. The reassignment helper
        // uses it to decide whether to move the link.
        Set<String> alreadyAssignedTestObjectIds = testCaseDao.selectTestObjectIdsByTestCaseIdAndOrganizationId(testCaseId, currentUser.getOrganizationId());

        IntegrationObject agentIntegrationObject = integrationObjectSearchService.getIntegrationObjectById(
            testCase.getAgentObjectId(),
            currentUser.getOrganizationId(),
            true,
            false
        );
        // Only B2B scenario agent objects are accepted. Other types fail before any message is
        // read.
        if (agentIntegrationObject.getObjectType() != IntegrationObjectType.B2B_SCENARIO) {
            throw new IllegalArgumentException("Test Case with id %s can't be reassigned automatically. Only test cases for B2B Scenarios are supported".formatted(testCaseId));
        }

        // Groups the test case's messages by group id in a LinkedHashMap, so groups keep the order
        // in which they first appear in the search result. That order later decides which scenario
        // keeps the original test case.
        Map<String, List<Message>> messageGroups = messageDao
            .searchByCriteria(
                MessageSearchCriteria.builder(currentUser.getOrganizationId())
                    .testCaseIds(List.of(testCaseId))
                    .build()
            )
            .stream()
            .collect(
                Collectors.groupingBy(
                    Message::getGroupId,
                    LinkedHashMap::new,
                    Collectors.toCollection(ArrayList::new)
                )
            );
        // A test case with no messages cannot be matched, so the call fails instead of returning.
        if (messageGroups.isEmpty()) {
            throw new IllegalStateException("Test Case with id %s doesn't have messages. Automated reassigning is not possible".formatted(testCaseId));
        }
        Map<IntegrationObject, List<Message>> matchedB2BScenarioToMessages = new LinkedHashMap<>();
        Map<String, List<Message>> notMatchedMessageGroups = new LinkedHashMap<>();

        // Fills the two maps passed in. Each group lands in exactly one of them, and a parsing
        // error sends the group to the not-matched side.
        distributeMessageGroupsBetweenMatchingB2BScenarios(
            messageGroups,
            matchedB2BScenarioToMessages,
            notMatchedMessageGroups,
            agentIntegrationObject.getAgent()
        );

        // Nothing has been written yet, so failing here leaves the test case unchanged in the
        // database.
        if (matchedB2BScenarioToMessages.isEmpty()) {
            throw new IllegalArgumentException("Test Case with id %s can't be reassigned because no matching B2B scenarios were found for its messages".formatted(testCaseId));
        }

        // Single-scenario case: if it is the current agent object, the call returns with no
        // writes. If it is another scenario, the whole test case moves to it and no new test cases
        // are created.
        if (notMatchedMessageGroups.isEmpty() && matchedB2BScenarioToMessages.size() == 1) {
            IntegrationObject matchedB2BScenario = matchedB2BScenarioToMessages.keySet()
                .stream().findFirst().get();

            if (matchedB2BScenario.getId().equals(agentIntegrationObject.getId())) {
                log.debug("All messages in test case match the same b2b scenario integration object, processing is stopped");
                return new ArrayList<>();
            }

            reassignB2BTestCaseToNewScenario(
                testCase,
                matchedB2BScenario,
                matchedB2BScenarioToMessages.get(matchedB2BScenario),
                agentIntegrationObject,
                alreadyAssignedTestObjectIds
            );
            return new ArrayList<>();
        }

        // The shared template is needed only when new test cases are created. It is fetched by
        // title, or created if missing.
        TestingTemplate defaultTestingTemplate = testingTemplateDao
            .searchByCriteria(
                TestingTemplateSearchCriteria.builder(currentUser.getOrganizationId())
                    .title(DEFAULT_TEMPLATE_NAME_FOR_REASSIGNED)
                    .build()
            ).stream()
            .findFirst()
            .orElseGet(() -> testingTemplateProcessor.createTestingTemplate(
                DEFAULT_TEMPLATE_NAME_FOR_REASSIGNED,
                currentUser.getName(),
                currentUser.getOrganizationId()
            ));

        // Collects the new test cases from every matched scenario; a LinkedHashMap keeps their
        // creation order in the returned list.
        Map<String, TestCase> createdNewTestCases = new LinkedHashMap<>();

        // Some groups matched nothing: the original test case keeps its agent object and those
        // groups, and every matched scenario gets new test cases built from its messages.
        if (!notMatchedMessageGroups.isEmpty()) {
            matchedB2BScenarioToMessages.forEach((matchedB2BScenario, messages) ->
                createdNewTestCases.putAll(
                    createNewTestCasesForMatchedB2BScenario(
                        matchedB2BScenario,
                        messages,
                        testCase,
                        defaultTestingTemplate,
                        currentUser,
                        batchMode
                    )
                ));
        } else {
            // Every group matched, but across several scenarios: the first scenario in map order
            // takes over the original test case. Example: g1 to S1, g2 to S2, g3 to S1 gives S1
            // [g1, g3] and S2 [g2], so the original moves to S1 and new test cases are created for
            // S2.
            boolean first = true;
            for (Map.Entry<IntegrationObject, List<Message>> matchedB2BScenarioEntry : matchedB2BScenarioToMessages.entrySet()) {
                if (first) {
                    first = false;
                    reassignB2BTestCaseToNewScenario(
                        testCase,
                        matchedB2BScenarioEntry.getKey(),
                        matchedB2BScenarioEntry.getValue(),
                        agentIntegrationObject,
                        alreadyAssignedTestObjectIds
                    );
                    continue;
                }
                createdNewTestCases.putAll(
                    createNewTestCasesForMatchedB2BScenario(
                        matchedB2BScenarioEntry.getKey(),
                        matchedB2BScenarioEntry.getValue(),
                        testCase,
                        defaultTestingTemplate,
                        currentUser,
                        batchMode
                    )
                );
            }
        }
        // Copies the keys into a new list, so callers can modify the result.
        return new ArrayList<>(createdNewTestCases.keySet());
    }

    /**
     * Moves a test case to an integration object the user chose, which must have the same object
     * type. Messages are left as they are. Only the agent object id and, when needed, the test
     * object link are changed.
     */
    @Transactional
    public void reassignTestCaseManually(String testCaseId, String newAgentIntegrationObjectId, UserShortInfo currentUser) {
        log.debug("reassignTestCaseManually: testCaseId={}, newIntegrationObjectId={}, currentUser={}", testCaseId, newAgentIntegrationObjectId, currentUser);

        TestCase testCase = testCaseDao.getByIdAndOrganizationId(testCaseId, currentUser.getOrganizationId());
        if (testCase == null) {
            throw new IllegalArgumentException("Test Case with id %s not found".formatted(testCaseId));
        }

        // Read before the update so the link check below sees the links as they were before the
        // move.
        Set<String> alreadyAssignedTestObjectIds = testCaseDao.selectTestObjectIdsByTestCaseIdAndOrganizationId(testCaseId, currentUser.getOrganizationId());

        IntegrationObject agentIntegrationObject = integrationObjectSearchService.getIntegrationObjectById(
            testCase.getAgentObjectId(),
            currentUser.getOrganizationId(),
            true,
            false
        );

        IntegrationObject newAgentIntegrationObject = integrationObjectSearchService.getIntegrationObjectById(
            newAgentIntegrationObjectId,
            currentUser.getOrganizationId(),
            true,
            false
        );

        // Rejects a change of object type, for example iFlow to B2B scenario, naming both short
        // titles in the message.
        if (newAgentIntegrationObject.getObjectType() != agentIntegrationObject.getObjectType()) {
            throw new IllegalArgumentException(
                "Test Case with id %s can't be reassigned because chosen integration object has a different object type: %s, but %s was expected"
                    .formatted(
                        testCaseId,
                        newAgentIntegrationObject.getObjectType().getShortTitle(),
                        agentIntegrationObject.getObjectType().getShortTitle()
                    )
            );
        }

        testCase.setAgentObjectId(newAgentIntegrationObjectId);
        testCaseDao.update(testCase);

        // The link moves only if the old agent object was linked as a test object. Example: links
        // {old} become {new}; links {old, new} become {new}; links {} stay empty.
        if (alreadyAssignedTestObjectIds.contains(agentIntegrationObject.getId())) {
            testCaseDao.deleteLinkToTestObject(testCase.getId(), agentIntegrationObject.getId());

            if (!alreadyAssignedTestObjectIds.contains(newAgentIntegrationObject.getId())) {
                testCaseDao.addLinkToTestObject(testCase.getId(), newAgentIntegrationObject.getId());
            }
        }
    }

    /**
     * Deletes test cases and everything hanging off them: runs, test object and template links,
     * and messages. Records one audit entry for the whole batch.
     */
    @Transactional
    public void deleteTestCases(List<String> testCaseIds, String organizationId) {
        log.debug("#deleteTestCases(List<String> testCaseIds, String organizationId): {}, {}", testCaseIds, organizationId);
        final boolean batchMode = false;
        // The assertion rejects a null or empty list before any query.
        Assert.isTrue(CollectionUtils.isNotEmpty(testCaseIds), "Test case ids must be not empty!");

        TestCaseSearchCriteria testCaseSearchCriteria = new TestCaseSearchCriteria(organizationId);
        testCaseSearchCriteria.setTestCaseIds(testCaseIds);

        List<TestCase> testCases = testCaseDao.searchByCriteria(testCaseSearchCriteria, batchMode);
        // The ids are replaced by those actually found in the organization, so the following
        // deletes never touch ids from other organizations or ids that do not exist.
        testCaseIds = Utils.getValuesList(testCases, TestCase::getId);

        // Dependent rows are removed before the test case rows are deleted.
        testRunService.deleteByTestCaseIds(testCaseIds, organizationId);
        testCaseDao.deleteLinkToTestObjectByTestCaseIds(testCaseIds, batchMode);
        testCaseDao.deleteLinkToTestingTemplateByTestCaseIds(testCaseIds, batchMode);

        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
        messageSearchCriteria.setTestCaseIds(testCaseIds);
        List<Message> linkedMessages = messageDao.searchByCriteria(messageSearchCriteria, batchMode);
        // Message deletion goes through MessageService rather than the DAO, so its own cascading
        // rules apply.
        if (CollectionUtils.isNotEmpty(linkedMessages)) {
            messageService.delete(linkedMessages, organizationId);
        }

        // One audit entry covers all deleted test cases; the header switches to the plural form
        // when more than one id remains.
        AuditEntry testCaseAuditEntry = auditService.objectLifecycleAuditEntry(
            userSearchService.retrieveCurrentUserName(batchMode),
            EventName.DELETED,
            testCaseIds.size() > 1 ? "Test Cases were deleted" : "Test Case was deleted",
            organizationId
        );

        for (TestCase testCase : testCases) {
            auditService.addTestCaseLinkToAuditEntry(testCaseAuditEntry, testCase);
        }

        // The audit entry is built from the loaded entities before their rows are deleted and is
        // saved afterwards in the same transaction.
        testCaseDao.deleteByIds(testCaseIds, batchMode);
        auditService.saveInTheSameTransaction(testCaseAuditEntry);
    }

    /**
     * Removes only the test runs of the given test cases; the test cases and their messages stay.
     */
    @Transactional
    public void cleanTestCases(List<String> testCaseIds, String organizationId) {
        log.debug("#cleanTestCases(List<String> testCaseIds, String organizationId): {}, {}", testCaseIds, organizationId);
        testRunService.deleteByTestCaseIds(testCaseIds, organizationId);
    }

    /**
     * Recomputes and saves the order number of every message in a test case that has a payload,
     * and records one audit entry for them. Methods that group or compare messages by order number
     * rely on these values.
     */
    @Transactional
    public void calculateOrderNumbers(String testCaseId, String organizationId) {
        log.debug("#calculateOrderNumbers(String testCaseId, String organizationId): {}, {}", testCaseId, organizationId);
        boolean batchMode = true;
        Assert.notNull(testCaseId, "Test Case Id must be not null!");
        TestCase testCase = testCaseDao.getByIdAndOrganizationId(testCaseId,  organizationId, true);
        Assert.notNull(testCase, format("Test Case with id %s wasn't found!", testCaseId));

        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setIntegrationObjectIds(Collections.singletonList(testCase.getAgentObjectId()));
        integrationObjectSearchCriteria.setInitRecordingConfiguration(true);
        integrationObjectSearchCriteria.setInitObjectData(true);
        // Loads the agent object with its recording configuration and object data, which the order
        // number rules and the SAP application id check read.
        List<IntegrationObject> integrationObjectSearchResult = integrationObjectSearchService.searchByCriteria(
            integrationObjectSearchCriteria, batchMode
        );

        // The first result is taken as the agent object; an empty result makes get(0) throw
        // IndexOutOfBoundsException.
        IntegrationObject integrationObject = integrationObjectSearchResult.get(0);
        RecordingConfiguration recordingConfiguration = integrationObject.getRecordingConfiguration();
        // Comparison settings are resolved from the test case's message, partner and ids and may
        // be null.
        ComparisonSettings comparisonSettings = sharedConfigService.getMostSuitableComparisonSettings(
            testCase.getMessage(), testCase.getPartner(), testCase.getId(), testCase.getAgentObjectId(), batchMode
        );

        // For objects that are not iFlows and have neither a recording configuration nor
        // comparison settings, there is nothing to compute. The method returns without touching
        // messages or writing an audit entry. An iFlow always continues.
        if (!integrationObject.getObjectType().equals(IFLOW) && recordingConfiguration == null && comparisonSettings == null) {
            return;
        }

        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
        messageSearchCriteria.setTestCaseIds(Collections.singletonList(testCaseId));
        List<Message> recordedMessages = messageDao.searchByCriteria(messageSearchCriteria, batchMode);
        // The assertion requires at least one recorded message once computing is due.
        Assert.notEmpty(recordedMessages, "Recorded messages were not found for test case " + testCaseId);

        AuditEntry messageAuditEntry = auditService.objectLifecycleAuditEntry(
            userSearchService.retrieveCurrentUserName(batchMode), EventName.CHANGED,
            recordedMessages.size() > 1 ? "Messages were changed (order number update)" : "Message was changed (order number update)",
            organizationId
        );

        // Computed once for all messages; each message then only checks whether its group is in
        // this list.
        List<String> groupIdsHavingOneOutboundMessage = OrderNumberHelper.getGroupIdsHavingOneOutboundMessage(recordedMessages);
        recordedMessages.forEach(recordedMessage -> {
            // Messages without a payload are skipped entirely: they are neither updated nor added
            // to the audit entry.
            if (recordedMessage.getPayloadId() == null) {
                return;
            }
            try {
                if (recordedMessage.getDeserializedAdditionalData().getSourceSystemPlatform().equals(CPI)) {
                    recordedMessage.setOrderNumber("1");
                }
                String orderNumber;
                // Inbound messages of CPI objects with the SAP application id option take their
                // number from that id. Every other message goes through OrderNumberHelper.
                if (shouldInitializeInboundOrderNumberFromSapApplicationId(recordedMessage, integrationObject)) {
                    String sapApplicationId = recordedMessage.getDeserializedAdditionalData().getSapApplicationId();
                    orderNumber = ExternalBaselineOrderNumberResolver.resolveFromSapApplicationId(sapApplicationId);
                } else {
                    // The payload is passed as a supplier, so the blob is read only if the helper
                    // invokes it.
                    orderNumber = OrderNumberHelper.calculateOrderNumber(
                        recordedMessage,
                        comparisonSettings,
                        recordingConfiguration,
                        forciblyUseOnlyAlphanumericOrderNumbers,
                        groupIdsHavingOneOutboundMessage.contains(recordedMessage.getGroupId()),
                        () -> {
                            BlobStoreEntry messagePayloadEntry = blobStoreEntryDao.getByIdAndOrganizationId(recordedMessage.getPayloadId(), recordedMessage.getOrganizationId());
                            return messagePayloadEntry.getDecompressedPayload();
                        }
                    );
                }
                // The computed value is the one stored, whatever was set above.
                recordedMessage.setOrderNumber(orderNumber);

                messageDao.update(recordedMessage);
                auditService.addMessageLinkToAuditEntry(messageAuditEntry, recordedMessage);
            } catch (Exception ex) {
                // ApplicationException is thrown from inside a lambda here, so it is unchecked.
                // Spring's transaction rolls back on it by default, which also undoes the updates
                // already made in this loop.
                throw new ApplicationException("Error occurred while calculating ordering numbers: " + ex.getMessage(), ex);
            }
        });
        // The audit entry is saved once after the loop, with links to every updated message.
        auditService.saveInTheSameTransactionWithBatchMode(Collections.singletonList(messageAuditEntry));
    }

    /**
     * Links an integration object to a test case as a test object after checks: both exist, the
     * object's agent system exists and is not a production system, its platform equals the
     * platform of the test case's agent, and the link does not exist yet. Any failed check throws
     * before anything is written.
     */
    @Transactional
    public void linkTestObjectsToTestCase(String testCaseId, String testObjectId, String organizationId) throws LicenseException {
        log.debug("#linkTestObjectsToTestCase(String testCaseId, String testObjectId, String organizationId): {}, {}, {}", testCaseId, testObjectId, organizationId);
        boolean batchMode = false;

        Assert.notNull(testCaseId, "Test Case Id should not be null");
        Assert.notNull(testObjectId, "Test Object Id should not be null");

        TestCase testCase = testCaseDao.getByIdAndOrganizationId(testCaseId, organizationId);
        if (testCase == null) {
            throw new ApplicationException("Test Case with id " + testCaseId + " not found!");
        }

        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setIntegrationObjectIds(Collections.singletonList(testObjectId));
        List<IntegrationObject> intObjectsSearchResult = integrationObjectSearchService.searchByCriteria(integrationObjectSearchCriteria, batchMode);
        if (CollectionUtils.isEmpty(intObjectsSearchResult)) {
            throw new ApplicationException("Integration object with id " + testObjectId + " not found!");
        }

        IntegrationObject integrationObject = intObjectsSearchResult.get(0);

        // A single agent system id, wrapped into a set and then into a list to fit the search
        // criteria.
        Set<String> testSystemIds = new HashSet<>();
        testSystemIds.add(integrationObject.getAgentSystemId());

        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        agentSearchCriteria.setAgentSystemIds(new ArrayList<>(testSystemIds));
        List<Agent> agents = agentSearchService.searchByCriteria(agentSearchCriteria, batchMode);

        if (CollectionUtils.isEmpty(agents)) {
            throw new ApplicationException(format("The agent %s wasn't found.", integrationObject.getAgentSystemId()));
        }

        // Objects on production systems are refused, so test runs are not pointed at them.
        if (agents.get(0).getDeserializedAdditionalData().isProductionSystem()) {
            throw new ApplicationException(
                format(
                    "The agent %s is production system, so, integration object %s won't be linked with test case %s.",
                    integrationObject.getAgentSystemId(), testObjectId, testCaseId
                )
            );
        }
        Agent testSystem = agents.get(0);
        // The test case's agent comes from the id in its additional data and is loaded without an
        // organization filter.
        Agent agentSystem = agentDao.getById(testCase.getDeserializedAdditionalData().getAgentId());

        // Platforms must match; for example, a CPI test case cannot get a test object from an
        // agent on another platform.
        if (!testSystem.getPlatform().equals(agentSystem.getPlatform())) {
            throw new ApplicationException(
                format(
                    "Test Object platform must be the same as Test Case's Agent system platform - %s",
                    agentSystem.getPlatform()
                )
            );
        }

        List<TestObjectToTestCaseLink> testObjectToTestCaseLinks = testCaseDao.selectTestObjectIdToTestCaseIdLinksByTestCaseIdsAndOrganizationId(
            Collections.singletonList(testCaseId), organizationId, batchMode
        );

        List<String> alreadyLinkedTestObjectsWithCurrentTestCase = Utils.getValuesList(
            testObjectToTestCaseLinks, TestObjectToTestCaseLink::getTestIntegrationObjectId
        );

        // A duplicate link is reported as an error instead of being ignored.
        if (alreadyLinkedTestObjectsWithCurrentTestCase.contains(testObjectId)) {
            throw new ApplicationException(format("Test case %s is already linked with test integration object %s.", testCaseId, testObjectId));
        }

        AuditEntry testCaseAuditEntry = auditService.objectLifecycleAuditEntry(
            userSearchService.retrieveCurrentUserName(batchMode), EventName.CHANGED, "Test Case was changed: link on test object was added", organizationId
        );
        auditService.addTestCaseLinkToAuditEntry(testCaseAuditEntry, testCase);
        auditService.addIntegrationObjectLinkToAuditEntry(testCaseAuditEntry, integrationObject);
        // The link is written after the audit entry is filled and before it is saved, all in one
        // transaction.
        testCaseDao.addLinkToTestObject(testCaseId, testObjectId);
        auditService.saveInTheSameTransaction(testCaseAuditEntry);
    }

    /**
     * Removes the link between a test case and a test object and records it in the audit. It
     * checks that both entities exist, but not that the link itself existed.
     */
    @Transactional
    public void deleteLinkToTestObject(String testCaseId, String testObjectId, String organizationId) {
        log.debug("#deleteLinkToTestObject(String testCaseId, String testObjectId, String organizationId): {}, {}, {}", testCaseId, testObjectId, organizationId);

        Assert.notNull(testCaseId, "Test Case Id should not be null");
        Assert.notNull(testObjectId, "Test Object Id should not be null");

        // Opens the batch session that the batch-mode user lookup and audit save below run in.
        testCaseDao.initBatchSession();

        TestCase testCase = testCaseDao.getByIdAndOrganizationId(testCaseId, organizationId);
        if (testCase == null) {
            throw new ApplicationException("Test Case with id " + testCaseId + " not found!");
        }

        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setInitObjectData(true);
        integrationObjectSearchCriteria.setIntegrationObjectIds(Collections.singletonList(testObjectId));
        // Uses the search overload without a batchMode argument, unlike the batch-mode calls that
        // follow.
        List<IntegrationObject> intObjectsSearchResult = integrationObjectSearchService.searchByCriteria(integrationObjectSearchCriteria);
        if (CollectionUtils.isEmpty(intObjectsSearchResult)) {
            throw new ApplicationException("Integration object with id " + testObjectId + " not found!");
        }

        IntegrationObject integrationObject = intObjectsSearchResult.get(0);
        boolean batchMode = true;
        AuditEntry testCaseAuditEntry = auditService.objectLifecycleAuditEntry(
            userSearchService.retrieveCurrentUserName(batchMode), EventName.CHANGED, "Test Case was changed: link on test object was deleted", organizationId
        );
        auditService.addTestCaseLinkToAuditEntry(testCaseAuditEntry, testCase);
        auditService.addIntegrationObjectLinkToAuditEntry(testCaseAuditEntry, integrationObject);
        testCaseDao.deleteLinkToTestObject(testCaseId, testObjectId);
        auditService.saveInTheSameTransactionWithBatchMode(Collections.singletonList(testCaseAuditEntry));
    }

    /**
     * Adds test cases to testing templates (shown as test suites in messages). It loads all
     * referenced test cases and templates in bulk, checks each link against them, inserts the link
     * rows and saves one audit entry per test case.
     */
    @Transactional
    public void addTestCasesToTestingTemplates(List<TestingTemplateToTestCaseLink> testingTemplateToTestCaseLinks, String organizationId) {
        log.debug("#addTestCasesToTestingTemplates(List<TestingTemplateToTestCaseLink> testingTemplateToTestCaseLinks, String organizationId): {}, {}", testingTemplateToTestCaseLinks, organizationId);
        boolean batchMode = true;
        Assert.isTrue(CollectionUtils.isNotEmpty(testingTemplateToTestCaseLinks), "Test suite to test case links must be not empty!");

        TestCaseSearchCriteria testCaseSearchCriteria = new TestCaseSearchCriteria(organizationId);
        testCaseSearchCriteria.setTestCaseIds(Utils.getValuesList(testingTemplateToTestCaseLinks, TestingTemplateToTestCaseLink::getTestCaseId));
        // Maps built once by id so each link's checks are map lookups rather than queries.
        Map<String, TestCase> testCaseIdToTestCaseMap = Utils.buildIdToObjectMap(testCaseDao.searchByCriteria(testCaseSearchCriteria, batchMode), TestCase::getId);

        List<String> testingTemplateIds = Utils.getValuesList(testingTemplateToTestCaseLinks, TestingTemplateToTestCaseLink::getTestingTemplateId);
        TestingTemplateSearchCriteria testingTemplateSearchCriteria = new TestingTemplateSearchCriteria(organizationId);
        testingTemplateSearchCriteria.setTestingTemplateIds(testingTemplateIds);
        Map<String, TestingTemplate> testingTemplateIdToTestingTemplateMap =
            Utils.buildIdToObjectMap(testingTemplateDao.searchByCriteria(testingTemplateSearchCriteria, batchMode), TestingTemplate::getId);

        TicketSearchCriteria ticketSearchCriteria = new TicketSearchCriteria(organizationId);
        ticketSearchCriteria.setTestingTemplateIds(testingTemplateIds);
        Map<String, Ticket> testingTemplateIdToTicketMap = Utils.buildIdToObjectMap(ticketDao.searchByCriteria(ticketSearchCriteria, batchMode), Ticket::getTestingTemplateId);

        String currentUserName = userSearchService.retrieveCurrentUserName(batchMode);
        // Keyed by test case id, so a test case added to several templates gets one audit entry
        // listing them all.
        Map<String, AuditEntry> testCaseIdToAuditEntry = new HashMap<>();
        // Each link is checked just before it is inserted. A later missing id throws after earlier
        // links were added, and the transaction rolls all of them back.
        testingTemplateToTestCaseLinks.forEach(testingTemplateToTestCaseLink -> {
            validateTestingTemplateToTestCaseLinkAndCreateAuditEntries(
                testingTemplateToTestCaseLink,
                testCaseIdToTestCaseMap,
                testingTemplateIdToTestingTemplateMap,
                currentUserName,
                "created",
                testCaseIdToAuditEntry,
                organizationId
            );
            testCaseDao.addLinkToTestingTemplate(testingTemplateToTestCaseLink.getTestCaseId(), testingTemplateToTestCaseLink.getTestingTemplateId());
        });
        // The audit entries are saved only after every link has been processed.
        auditService.saveInTheSameTransactionWithBatchMode(testCaseIdToAuditEntry.values());
    }

    /**
     * Mirror of addTestCasesToTestingTemplates that removes template links instead. It uses the
     * same bulk loading, the same per-link checks and the same per-test-case audit grouping.
     */
    @Transactional
    public void deleteTestCasesFromTestingTemplates(List<TestingTemplateToTestCaseLink> testingTemplateToTestCaseLinks, String organizationId) {
        log.debug("#deleteTestCasesFromTestingTemplates(List<TestingTemplateToTestCaseLink> testingTemplateToTestCaseLinks, String organizationId): {}, {}", testingTemplateToTestCaseLinks, organizationId);
        boolean batchMode = true;
        Assert.isTrue(CollectionUtils.isNotEmpty(testingTemplateToTestCaseLinks), "Test suite to test case links must be not empty!");

        TestCaseSearchCriteria testCaseSearchCriteria = new TestCaseSearchCriteria(organizationId);
        testCaseSearchCriteria.setTestCaseIds(Utils.getValuesList(testingTemplateToTestCaseLinks, TestingTemplateToTestCaseLink::getTestCaseId));
        Map<String, TestCase> testCaseIdToTestCaseMap = Utils.buildIdToObjectMap(testCaseDao.searchByCriteria(testCaseSearchCriteria, batchMode), TestCase::getId);

        TestingTemplateSearchCriteria testingTemplateSearchCriteria = new TestingTemplateSearchCriteria(organizationId);
        testingTemplateSearchCriteria.setTestingTemplateIds(Utils.getValuesList(testingTemplateToTestCaseLinks, TestingTemplateToTestCaseLink::getTestingTemplateId));
        Map<String, TestingTemplate> testingTemplateIdToTestCaseMap =
            Utils.buildIdToObjectMap(testingTemplateDao.searchByCriteria(testingTemplateSearchCriteria, batchMode), TestingTemplate::getId);

        String currentUserName = userSearchService.retrieveCurrentUserName(batchMode);
        Map<String, AuditEntry> testCaseIdToAuditEntry = new HashMap<>();
        testingTemplateToTestCaseLinks.forEach(testingTemplateToTestCaseLink -> {
            validateTestingTemplateToTestCaseLinkAndCreateAuditEntries(
                testingTemplateToTestCaseLink,
                testCaseIdToTestCaseMap,
                testingTemplateIdToTestCaseMap,
                currentUserName,
                "deleted",
                testCaseIdToAuditEntry,
                organizationId
            );

            // The link row is deleted only after its test case and template passed the check for
            // this link.
            testCaseDao.deleteLinkToTestingTemplate(testingTemplateToTestCaseLink.getTestCaseId(), testingTemplateToTestCaseLink.getTestingTemplateId());
        });
        auditService.saveInTheSameTransactionWithBatchMode(testCaseIdToAuditEntry.values());
    }

    /**
     * Replaces expected outbound messages of a test case with the actual outputs captured in one
     * of its test runs. Afterwards the run results point at the new messages. Only results with a
     * received payload can be used; copyMessages rejects the rest.
     */
    @Transactional
    public void updateTestCaseBasedOnTestRunResults(UpdateTestCaseRequest updateTestCaseRequest, String organizationId, String userName) throws LicenseException {
        log.debug("#updateTestCaseBasedOnTestRunResults(UpdateTestCaseRequest updateTestCaseRequest, String organizationId, String userName): {}, {}, {}", updateTestCaseRequest, organizationId, userName);
        boolean batchMode = true;

        TestRun testRun = testRunDao.getByIdAndOrganizationId(updateTestCaseRequest.getTestRunId(), organizationId, true);
        // The assertion fails when the run does not exist in the organization.
        Assert.notNull(testRun, "Test Run entity with id " + updateTestCaseRequest.getTestRunId() + " not found!");
        TestCase testCase = testCaseSearchService.getTestCaseWithoutMessages(testRun.getTestCaseId(), organizationId, batchMode);

        // Gathers the chosen results grouped by inbound message id, plus those inbound messages. A
        // null or empty id list selects all results of the run.
        FindResultGroupsAndInboundMessages foundResultGroupsAndInboundMessages = new FindResultGroupsAndInboundMessages(
            updateTestCaseRequest.getTestRunId(),
            updateTestCaseRequest.getTestRunResultIds(),
            organizationId
        ).invoke();
        Map<String, List<TestRunResult>> resultGroups = foundResultGroupsAndInboundMessages.getResultGroups();
        List<Message> inboundMessages = foundResultGroupsAndInboundMessages.getInboundMessages();
        List<TestRunResult> testRunResults = resultGroups.values().stream().flatMap(Collection::stream).collect(Collectors.toList());

        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
        messageSearchCriteria.setTestCaseIds(Collections.singletonList(testRun.getTestCaseId()));
        messageSearchCriteria.setDirection(OUTBOUND);
        // All current outbound messages of the test case, the candidates for removal.
        List<Message> outboundMessages = messageDao.searchByCriteria(messageSearchCriteria, batchMode);

        // Either every old outbound message is removed, or only those a chosen result replaces:
        // same group, and either the result's expected message id, or the same receiver hash
        // together with the same order number.
        if (updateTestCaseRequest.isDeleteAllOldMessages()) {
            messageDao.deleteByIds(Utils.getValuesList(outboundMessages, AbstractEntity::getId), batchMode);
            messageDataDao.deleteByIds(Utils.getValuesList(outboundMessages, Message::getMessageDataId), batchMode);
        } else {
            List<Message> outboundMessagesToDelete = new ArrayList<>();
            Map<String, List<Message>> groupIdToOutboundMessages = Utils.buildMultiValueMapFromList(
                outboundMessages, Message::getGroupId, Message::getSelf
            );
            for (TestRunResult testRunResult : testRunResults) {
                List<Message> outboundMessagesForGroup = groupIdToOutboundMessages.getOrDefault(testRunResult.getGroupId(), Collections.emptyList());
                for (Message outboundMessage : outboundMessagesForGroup) {
                    if (outboundMessage.getId().equals(testRunResult.getExpectedMessageId())
                        || (Message.buildHash(outboundMessage).equals(testRunResult.getReceiverHash())
                        && outboundMessage.getOrderNumber().equals(testRunResult.getOrderNumber()))) {
                        outboundMessagesToDelete.add(outboundMessage);
                    }
                }
            }
            // Message rows and their message data rows are deleted together, by the collected ids.
            messageDao.deleteByIds(Utils.getValuesList(outboundMessagesToDelete, Message::getId), batchMode);
            messageDataDao.deleteByIds(Utils.getValuesList(outboundMessagesToDelete, Message::getMessageDataId), batchMode);
        }

        List<Message> preparedMessagesForBatchInsert = new ArrayList<>();

        // With copyInboundMessages false, only new outbound messages are produced, and they reuse
        // the inbound messages' group ids. Payload blobs are already inserted at this point;
        // messages are not.
        Map<String, Message> testRunResultIdToCopiedMessage = copyMessages(
            testCase.getAgentObject(), resultGroups, inboundMessages, preparedMessagesForBatchInsert,
            organizationId, userName, false
        );

        // Message data is written before each message is inserted.
        preparedMessagesForBatchInsert.forEach(message -> {
            message.setTestCaseId(testRun.getTestCaseId());
            messageDataService.insertOrUpdateByMessageAdditionalDataBatchMode(message);
            messageDao.insert(message);
        });

        // Each result now points at the outbound message built from its own payload, as the new
        // expected message.
        testRunResults.forEach(testRunResult -> {
            Message copiedMessage = testRunResultIdToCopiedMessage.get(testRunResult.getId());
            testRunResult.setExpectedMessageId(copiedMessage.getId());
            testRunResultDao.update(testRunResult, batchMode);
        });
    }

    /**
     * Updates the title, message, partner and landscape of a test case from a public API request.
     * Each field is copied as given, so a null in the request overwrites the stored value with
     * null.
     */
    @Transactional
    public void updateTestCase(TestCaseUpdateRequestV1 updateTestCaseRequest, String organizationId) {
        log.debug("#updateTestCase: updateTestCaseRequest={}, organizationId={}", updateTestCaseRequest, organizationId);
        boolean batchMode = false;
        TestCase testCase = testCaseDao.getByIdAndOrganizationId(updateTestCaseRequest.getId(), organizationId, false);
        if (testCase == null) {
            throw new IllegalArgumentException(String.format("Couldn't find a test case by id %s", updateTestCaseRequest.getId()));
        }

        // A null landscape id removes the link; a blank one is rejected; any other id must name a
        // landscape in the organization.
        if (updateTestCaseRequest.getLandscapeId() != null) {
            if (StringUtils.isBlank(updateTestCaseRequest.getLandscapeId())) {
                throw new IllegalArgumentException("Blank landscape id is not allowed. Define either null if the link to landscape should be deleted or a valid landscape id");
            }
            Landscape landscape = landscapeSearchService.getLandscapeByIdAndOrganizationId(updateTestCaseRequest.getLandscapeId(), organizationId);
            if (landscape == null) {
                throw new IllegalArgumentException(String.format("Couldn't find landscape by id %s", updateTestCaseRequest.getLandscapeId()));
            }
        }

        testCase.setTitle(updateTestCaseRequest.getTitle());
        testCase.setMessage(updateTestCaseRequest.getMessage());
        testCase.setPartner(updateTestCaseRequest.getPartner());
        testCase.setLandscapeId(updateTestCaseRequest.getLandscapeId());
        // Serialized before the update so the stored additional data matches the entity.
        testCase.serializeAdditionalData();
        testCaseDao.update(testCase, batchMode);
    }

    /**
     * Points many test cases at one landscape, or at none when the landscape id is null. Returns
     * how many test cases actually changed.
     */
    @Transactional
    public int updateLandscapeLinkForTestCases(
        UpdateLandscapeLinkForTestCasesRequest updateLinksRequest, String organizationId
    ) {
        log.debug("#updateLandscapeLinkForTestCases: updateLinksRequest={}, organizationId={}", updateLinksRequest, organizationId);
        boolean batchMode = true;
        updateLinksRequest.validate();
        List<TestCase> testCases = testCaseDao.searchByCriteria(
            TestCaseSearchCriteria.builder(organizationId)
                .testCaseIds(updateLinksRequest.getTestCaseIds())
                .build(),
            batchMode
        );
        // A size mismatch means at least one id was not found in the organization, and the whole
        // request is rejected.
        if (testCases.size() != updateLinksRequest.getTestCaseIds().size()) {
            throw new IllegalArgumentException("Request contains invalid test case ids");
        }
        if (updateLinksRequest.getLandscapeId() != null) {
            Landscape landscape = landscapeSearchService.getLandscapeByIdAndOrganizationId(
                updateLinksRequest.getLandscapeId(), organizationId, batchMode
            );
            if (landscape == null) {
                throw new IllegalArgumentException("Landscape wasn't found by id " + updateLinksRequest.getLandscapeId());
            }
        }
        // MutableInt because the lambda below cannot reassign a local int.
        MutableInt updatedTestCasesCount = new MutableInt(0);
        testCases.forEach(testCase -> {
            // StringUtils.equals is null-safe, so test cases already on the target, including null
            // to null, are skipped and not counted. Example: three test cases, one already on the
            // landscape, gives 2.
            if (StringUtils.equals(testCase.getLandscapeId(), updateLinksRequest.getLandscapeId())) {
                return;
            }
            testCase.setLandscapeId(updateLinksRequest.getLandscapeId());
            testCaseDao.update(testCase, batchMode);
            updatedTestCasesCount.increment();
        });
        return updatedTestCasesCount.intValue();
    }

    /**
     * Builds new test cases from the messages matched to one B2B scenario and puts them into the
     * default template. Returns the map produced by the creation service.
     */
    private Map<String, TestCase> createNewTestCasesForMatchedB2BScenario(IntegrationObject matchedB2BScenario,
                                                                          List<Message> messages,
                                                                          TestCase testCase,
                                                                          TestingTemplate defaultTestingTemplate,
                                                                          UserShortInfo currentUser,
                                                                          boolean batchMode) {
        // Clears the test case id of each message so the creation step handles them as unassigned
        // messages.
        messages.forEach(message -> message.setTestCaseId(null));
        Map<String, Pair<List<Message>, Map<String, List<Message>>>> groupedAndFilteredMessages =
            MessageGroupProcessor.groupAndFilterMessagesForTestCaseCreation(
                messages,
                0,
                false,
                matchedB2BScenario
            );

        // Validation and persistence of the new test cases happen inside the shared creation
        // service.
        return commonTestCaseCreationService.createTestCasesWithValidationStep(
            ManualTestCaseCreationFactory.createTestCaseCreationRequest(
                testCase,
                matchedB2BScenario,
                List.of(matchedB2BScenario.getId()),
                groupedAndFilteredMessages,
                currentUser,
                defaultTestingTemplate,
                batchMode
            )
        );
    }

    /**
     * Sorts message groups into those matching one of the agent's B2B scenarios and those matching
     * none. For a matched group it also sets message and partner on the inbound message in memory.
     * Every group ends up in exactly one output map.
     */
    private void distributeMessageGroupsBetweenMatchingB2BScenarios(Map<String, List<Message>> messageGroups,
                                                                    Map<IntegrationObject, List<Message>> matchedB2BScenarioToMessages,
                                                                    Map<String, List<Message>> notMatchedMessageGroups,
                                                                    Agent agent) {
        // Loads all B2B scenarios of the agent with object data and recording configuration once,
        // then attaches the agent to each.
        List<IntegrationObject> b2bScenarioIntegrationObjects = integrationObjectSearchService
            .searchByCriteria(
                IntegrationObjectSearchCriteria.builder(agent.getOrganizationId())
                    .agentId(agent.getId())
                    .objectType(B2B_SCENARIO)
                    .initObjectData(true)
                    .initRecordingConfiguration(true)
                    .build()
            ).stream()
            .peek(integrationObject -> integrationObject.setAgent(agent))
            .toList();

        // Groups are handled one by one. An exception only sends its own group to the not-matched
        // side, so one bad payload does not abort the whole reassignment.
        messageGroups.forEach((groupId, messages) -> {
            try {
                Message inboundMessage = messages.stream()
                    .filter(message -> message.getDirection() == INBOUND)
                    .findFirst()
                    .orElse(null);
                // A group without an inbound message cannot be matched.
                if (inboundMessage == null) {
                    notMatchedMessageGroups.put(groupId, messages);
                    return;
                }

                // The payload is attached only for parsing and detached right after, so the
                // message holds no blob data once it has been parsed.
                inboundMessage.setPayloadEntry(blobStoreEntryDao.getById(inboundMessage.getPayloadId()));
                B2BParameters inboundMessageB2BParameters = B2BParametersParser.extractB2BParametersFromPayload(
                    inboundMessage.getPayloadEntry().getDecompressedPayload(),
                    inboundMessage.getMessageType()
                );
                inboundMessage.setPayloadEntry(null);

                Optional<IntegrationObject> matchingB2BScenario = B2BScenarioMatcher.findMatchingB2BScenario(
                    b2bScenarioIntegrationObjects,
                    inboundMessageB2BParameters
                );
                if (matchingB2BScenario.isPresent()) {
                    // Message and partner come from the matched scenario's object data.
                    // reassignB2BTestCaseToNewScenario later copies them into the test case and
                    // persists the message.
                    initMessageAndPartnerByB2BScenarioObjectData(
                        inboundMessage,
                        matchingB2BScenario.get().getCpiIntegrationObjectData()
                            .getDeserializedAdditionalData()
                            .getB2BScenarioObjectData()
                    );
                    inboundMessage.serializeAdditionalData();

                    // Keys are instances from the one scenario list, so several groups matching
                    // the same scenario collect under a single key.
                    matchedB2BScenarioToMessages.computeIfAbsent(matchingB2BScenario.get(), key -> new ArrayList<>()).addAll(messages);
                } else {
                    notMatchedMessageGroups.put(groupId, messages);
                }
            } catch (Exception ex) {
                log.warn(
                    "Error occurred during lookup and distribution of message group {} to matching B2B Scenario {}",
                    groupId,
                    ex.getMessage()
                );
                log.trace("Stacktrace: ", ex);
                notMatchedMessageGroups.put(groupId, messages);
            }
        });
    }

    /**
     * Moves a test case to a matched B2B scenario. The test case takes message and partner from
     * the first inbound message. The inbound messages are saved to persist the values set during
     * matching, and the test object link moves as in manual reassignment.
     */
    private void reassignB2BTestCaseToNewScenario(TestCase testCase,
                                                  IntegrationObject matchedB2BScenario,
                                                  List<Message> messages,
                                                  IntegrationObject agentIntegrationObject,
                                                  Set<String> alreadyAssignedTestObjectIds) {
        // At least one inbound message exists, since a group matches only through its inbound
        // message.
        List<Message> inboundMessages = messages.stream()
            .filter(message -> message.getDirection() == INBOUND)
            .toList();

        testCase.setMessage(inboundMessages.get(0).getDeserializedAdditionalData().getMessage());
        testCase.setPartner(inboundMessages.get(0).getDeserializedAdditionalData().getPartner());
        testCase.setAgentObjectId(matchedB2BScenario.getId());
        inboundMessages.forEach(messageDao::update);
        testCaseDao.update(testCase);

        // The link is moved only when the scenario really changes and the old agent object was
        // linked. The new link is not added twice.
        if (!matchedB2BScenario.getId().equals(agentIntegrationObject.getId())
            && alreadyAssignedTestObjectIds.contains(agentIntegrationObject.getId())) {
            testCaseDao.deleteLinkToTestObject(testCase.getId(), agentIntegrationObject.getId());

            if (!alreadyAssignedTestObjectIds.contains(matchedB2BScenario.getId())) {
                testCaseDao.addLinkToTestObject(testCase.getId(), matchedB2BScenario.getId());
            }
        }
    }

    /**
     * Builds the source of data for a merged test case, with type MERGING, no manually appended
     * messages, and a description made from the object name and agent system id.
     */
    private SourceOfData createSourceOfDataFromMergedTestCases(String integrationObjectName, String agentSystemId) {
        String formattedTextOfSourceOfData = String.format("Merged test cases for object %s (agent: %s)", integrationObjectName, agentSystemId);

        return SourceOfData
            .builder()
            .hasManuallyAppendedMessages(false)
            .integrationObjectName(integrationObjectName)
            .testCaseSourceDataType(TestCaseSourceDataType.MERGING)
            .sourceOfDataFormattedDescription(formattedTextOfSourceOfData)
            .build();
    }

    /**
     * Checks one template link against the preloaded maps and adds it to the audit entry of its
     * test case. The first link for a test case creates the entry with a singular header, and
     * later links switch it to the plural. Example: test case T with templates A and B: A creates
     * "link was created", B changes it to "links were created" and adds B.
     */
    private void validateTestingTemplateToTestCaseLinkAndCreateAuditEntries(
        TestingTemplateToTestCaseLink testingTemplateToTestCaseLink,
        Map<String, TestCase> testCaseIdToTestCaseMap,
        Map<String, TestingTemplate> testingTemplateToTestingTemplateMap,
        String currentUserName,
        String operationName,
        Map<String, AuditEntry> testCaseIdToAuditEntry,
        String organizationId
    ) {
        if (!testCaseIdToTestCaseMap.containsKey(testingTemplateToTestCaseLink.getTestCaseId())) {
            log.error("Test case with id {} wasn't found.", testingTemplateToTestCaseLink.getTestCaseId());
            throw new ApplicationException("Test case with id " + testingTemplateToTestCaseLink.getTestCaseId() + " wasn't found.");
        }
        if (!testingTemplateToTestingTemplateMap.containsKey(testingTemplateToTestCaseLink.getTestingTemplateId())) {
            log.error("Test suite with id {} wasn't found.", testingTemplateToTestCaseLink.getTestingTemplateId());
            throw new ApplicationException("Test suite with id " + testingTemplateToTestCaseLink.getTestingTemplateId() + " wasn't found.");
        }

        AuditEntry testCaseAuditEntry = testCaseIdToAuditEntry.get(testingTemplateToTestCaseLink.getTestCaseId());
        if (testCaseAuditEntry == null) {
            testCaseAuditEntry = auditService.objectLifecycleAuditEntry(
                currentUserName, EventName.CHANGED, organizationId
            );
            testCaseAuditEntry.setMessageHeader("Test Case was changed: Test suite link was " + operationName);
            auditService.addTestCaseLinkToAuditEntry(
                testCaseAuditEntry,
                testingTemplateToTestCaseLink.getTestCaseId(),
                testCaseIdToTestCaseMap.get(testingTemplateToTestCaseLink.getTestCaseId()).getEntityTitle()
            );
            testCaseIdToAuditEntry.put(testingTemplateToTestCaseLink.getTestCaseId(), testCaseAuditEntry);
        } else {
            testCaseAuditEntry.setMessageHeader("Test Case was changed: Test suite links were " + operationName);
        }
        auditService.addTestingTemplateLinkToAuditEntry(
            testCaseAuditEntry,
            testingTemplateToTestCaseLink.getTestingTemplateId(),
            testingTemplateToTestingTemplateMap.get(testingTemplateToTestCaseLink.getTestingTemplateId()).getEntityTitle()
        );
    }

    /**
     * Builds new messages from test run results, one outbound message per result, grouped under
     * each inbound message; inbound messages are copied only when asked. Payload blobs are copied
     * and inserted right away. The messages are only added to the given list for the caller to
     * insert. Returns result id to new outbound message.
     */
    private Map<String, Message> copyMessages(
        IntegrationObject agentObject,
        Map<String, List<TestRunResult>> resultGroups,
        List<Message> inboundMessages,
        List<Message> preparedMessagesForBatchInsert,
        String organizationId,
        String userName,
        boolean copyInboundMessages
    ) throws LicenseException {
        Map<String, Message> testRunResultToCopiedMessage = new HashMap<>();
        for (Message inboundMessage : inboundMessages) {
            // Copied inbound messages get a fresh random group id; otherwise the new outbound
            // messages join the existing group.
            String groupId = copyInboundMessages ? randomUUID().toString() : inboundMessage.getGroupId();

            if (copyInboundMessages) {
                Message newInboundMessage = Message.copyMessage(inboundMessage);
                newInboundMessage.setGroupId(groupId);
                newInboundMessage.setTestCaseId(null);
                newInboundMessage.setCreatedBy(userName);

                // A copied inbound message gets the current date and the given user, with no test
                // case id; the caller sets the test case id before inserting.
                newInboundMessage.setCreationDate(new Date());

                BlobStoreEntry copiedPayload = BlobStoreEntry.copyBlobStoreEntry(blobStoreEntryDao.getById(inboundMessage.getPayloadId()));
                copiedPayload.setCreatedBy(userName);
                blobStoreEntryDao.insert(copiedPayload);
                newInboundMessage.setPayloadId(copiedPayload.getId());
                preparedMessagesForBatchInsert.add(newInboundMessage);
            }

            // Inbound messages were searched by the ids that key the result groups, so each one
            // has a group here. The group is sorted in place by order number, so messages are
            // created in that order.
            resultGroups.get(inboundMessage.getId()).sort(Comparator.comparing(TestRunResult::getOrderNumber));

            for (TestRunResult runResult : resultGroups.get(inboundMessage.getId())) {
                // A result without a payload was never received, and the whole call fails instead
                // of skipping it.
                if (runResult.getPayloadId() == null) {
                    throw new ApplicationException("Chosen groups have at least one not received result. It is not possible to create a test case from such groups.");
                }
                // Each new outbound message gets its own outbound group id inside the shared
                // group.
                String newOutboundGroupId = randomUUID().toString();
                Message outboundMessage = new Message();
                outboundMessage.setOrganizationId(organizationId);
                outboundMessage.setGroupId(groupId);
                outboundMessage.setOutboundGroupId(newOutboundGroupId);
                outboundMessage.setOrderNumber(runResult.getOrderNumber());
                outboundMessage.setObjectType(inboundMessage.getObjectType());
                outboundMessage.setDirection(OUTBOUND);
                outboundMessage.setStage(runResult.getStage());
                outboundMessage.setProcessingType(runResult.getProcessingType());

                outboundMessage.setMessageType(runResult.getMessageType());

                outboundMessage.setCreationDate(new Date());
                outboundMessage.setCreatedBy(userName);
                outboundMessage.setRemoteProcessingDate(new Date());

                outboundMessage.setHasConfidentialData(runResult.isHasConfidentialData());
                outboundMessage.setTestWithAggregator(inboundMessage.isTestWithAggregator());

                // The result's payload blob is copied and inserted as a new entry, so the new
                // message does not share the run's blob.
                BlobStoreEntry copiedPayload = BlobStoreEntry.copyBlobStoreEntry(blobStoreEntryDao.getById(runResult.getPayloadId()));
                copiedPayload.setCreatedBy(userName);
                blobStoreEntryDao.insert(copiedPayload);
                outboundMessage.setPayloadId(copiedPayload.getId());

                outboundMessage.setRemotePayloadId(runResult.getRemotePayloadId());

                // Additional data is taken from the result and adjusted below only for CPI agent
                // objects.
                outboundMessage.setAdditionalData(runResult.getAdditionalData());
                if (agentObject.getPlatform() == Platform.CPI) {
                    CpiIntegrationObjectData cpiIntegrationObjectData = agentObject.getCpiIntegrationObjectData();
                    // For an iFlow, the iFlow technical name comes from the agent object.
                    if (agentObject.getObjectType() == IntegrationObjectType.IFLOW) {
                        outboundMessage.getDeserializedAdditionalData().setIflowTechnicalName(cpiIntegrationObjectData.getTechnicalName());
                    } else if (agentObject.getObjectType() == IntegrationObjectType.CHAIN) {
                        String senderIFlowTechnicalName = cpiIntegrationObjectData
                            .getDeserializedAdditionalData()
                            .getSenderIFlow()
                            .getTechnicalName();
                        // For a chain, an iFlow name equal to the test object name built from the
                        // sender iFlow for normal-data runs is replaced by the sender iFlow's own
                        // technical name.
                        if (buildIrtTestObjectName(senderIFlowTechnicalName, RUN_WITH_NORMAL_DATA)
                            .equals(outboundMessage.getDeserializedAdditionalData().getIflowTechnicalName())) {
                            outboundMessage.getDeserializedAdditionalData().setIflowTechnicalName(senderIFlowTechnicalName);
                        }
                    }

                    // Serialized after the changes to the deserialized form so they reach the
                    // stored additional data.
                    outboundMessage.serializeAdditionalData();
                }
                preparedMessagesForBatchInsert.add(outboundMessage);
                testRunResultToCopiedMessage.put(runResult.getId(), outboundMessage);
            }
        }
        return testRunResultToCopiedMessage;
    }

    /**
     * True only for inbound messages of CPI objects whose CPI data enables the SAP application id
     * option. The && chain reads CPI data only after the platform check passes.
     */
    private boolean shouldInitializeInboundOrderNumberFromSapApplicationId(Message recordedMessage,
                                                                           IntegrationObject integrationObject) {
        return recordedMessage.getDirection() == INBOUND
            && integrationObject.getPlatform().isCpi()
            && integrationObject.getCpiIntegrationObjectData()
            .getDeserializedAdditionalData()
            .isInitInboundMessageOrderNumberFromSapApplicationId();
    }

    /**
     * Query helper for updateTestCaseBasedOnTestRunResults. It is an inner class so it can use the
     * enclosing DAOs. Call invoke() before the getters; before that they return null.
     */
    private class FindResultGroupsAndInboundMessages {
        private String testRunId;
        private List<String> testRunResultIds;
        private String organizationId;
        private Map<String, List<TestRunResult>> resultGroups;
        private List<Message> inboundMessages;

        public FindResultGroupsAndInboundMessages(String testRunId, List<String> testRunResultIds, String organizationId) {
            this.testRunId = testRunId;
            this.testRunResultIds = testRunResultIds;
            this.organizationId = organizationId;
        }

        public Map<String, List<TestRunResult>> getResultGroups() {
            return resultGroups;
        }

        public List<Message> getInboundMessages() {
            return inboundMessages;
        }

        public FindResultGroupsAndInboundMessages invoke() {
            boolean batchMode = true;
            TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(organizationId);
            testRunResultSearchCriteria.setTestRunIds(Collections.singletonList(testRunId));
            // Without explicit result ids, every result of the run is selected.
            if (CollectionUtils.isNotEmpty(testRunResultIds)) {
                testRunResultSearchCriteria.setTestRunResultIds(testRunResultIds);
            }

            List<TestRunResult> testRunResults = testRunResultDao.searchByCriteria(testRunResultSearchCriteria, batchMode);

            resultGroups = new HashMap<>();
            Set<String> selectedInboundIds = new HashSet<>();
            // Groups results by inbound message id in a HashMap, so the order of groups is not
            // kept; copyMessages sorts each group itself.
            for (TestRunResult testRunResult : testRunResults) {
                if (!resultGroups.containsKey(testRunResult.getInboundMessageId())) {
                    resultGroups.put(testRunResult.getInboundMessageId(), new ArrayList<>());
                }
                resultGroups.get(testRunResult.getInboundMessageId()).add(testRunResult);
                selectedInboundIds.add(testRunResult.getInboundMessageId());
            }

            // Loads the inbound messages named by the grouped results, within the organization.
            MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
            messageSearchCriteria.setMessageIds(new ArrayList<>(selectedInboundIds));
            inboundMessages = messageDao.searchByCriteria(messageSearchCriteria, batchMode);
            return this;
        }
    }
}

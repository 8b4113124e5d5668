/*
 * Builds test cases from previously recorded integration messages, all inside one transaction. The
 * public method checks the incoming requests, then loads, for the user's organization, the
 * matching recording requests, their integration objects, their messages and their agents, and
 * joins them onto each recording. It runs one licence check over the whole batch. For each
 * recording it groups and trims the messages, assigns and validates order numbers, and aligns
 * message and partner values inside each group before handing the groups to the shared creation
 * service. Afterwards it deletes recordings whose messages are used up or complete, and saves
 * reduced message counts for the others.
 */
package com.garravan.irt.testing.testcase.creation;

import com.garravan.commons.Assert;
import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.dto.criteria.RecordingRequestSearchCriteria;
import com.garravan.irt.common.dto.license.MissingObjectLicenseData;
import com.garravan.irt.common.dto.license.MissingObjectLicenseItem;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.exception.ObjectLicenseException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.SourceOfData;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.UserShortInfo;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TestCaseSourceDataType;
import com.garravan.irt.common.model.enumeration.TestCaseType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.RecordingRequestDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.service.LicenseService;
import com.garravan.irt.testing.rest.publicapi.v1.dto.testcase.CreateTestCaseFromRecordingRequestRequestV1;
import com.garravan.irt.testing.testcase.creation.dto.TestCaseCreationRequest;
import com.garravan.irt.testing.testcase.creation.exception.DuplicatedOrderNumberException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Lombok builds a constructor that takes the eight final collaborators in field order, and Spring
 * injects them through it. The class keeps no per-call state in fields; every working collection
 * is local to a call.
 */
@Slf4j
@Service
@AllArgsConstructor
public class RecordingTestCaseCreationService {

    private final RecordingRequestDao recordingRequestDao;
    private final MessageDao messageDao;
    private final AgentDao agentDao;
    private final IntegrationObjectSearchService integrationObjectSearchService;
    private final CommonTestCaseCreationService commonTestCaseCreationService;
    private final TestCaseLicenceValidator testCaseLicenceValidator;
    private final LicenseService licenseService;
    private final OrderNumberProcessor orderNumberProcessor;

    /**
     * Returns every test case created across all the given recordings, in the order the recordings
     * were returned by the search. The steps run in a fixed order. Loading and joining must finish
     * before the licence check. The licence check must finish before any test case is built. The
     * deletes and updates of recordings come only after every recording has been processed.
     */
    @Transactional
    public List<TestCase> createFromRecordingRequests(List<CreateTestCaseFromRecordingRequestRequestV1> testCaseCreationRequests, UserShortInfo currentUser) {
        log.debug("#createFromRecordingRequests: testCaseCreationRequests={}, currentUser={}", testCaseCreationRequests, currentUser);
        boolean batchMode = true;
        // The batch session is opened before the try block, so a failure here is not wrapped by
        // the catch clauses below.
        recordingRequestDao.initBatchSession();
        List<TestCase> createdTestCases = new ArrayList<>();
        try {
            // All entries are checked before any loading starts. Example: one entry with a count
            // of 0 makes the whole batch fail, even if every other entry is valid.
            Assert.notEmpty(testCaseCreationRequests, "Test Case creation request must be not empty!");
            testCaseCreationRequests.forEach(testCaseCreationRequestEntry -> {
                Assert.notNull(testCaseCreationRequestEntry.getRecordingRequestId(), "Recording request id must be not null!");
                Assert.isTrue(testCaseCreationRequestEntry.getCountOfMessagesForTestCase() > 0, "Count of messages for test case must be a positive integer value!");
                // A null landscape id is accepted, but an empty or whitespace-only id is rejected.
                Assert.isTrue(testCaseCreationRequestEntry.getLandscapeId() == null || StringUtils.isNotBlank(testCaseCreationRequestEntry.getLandscapeId()), "Landscape id must be either null or non-blank value");
            });

            // Each recording request id is looked up to its own creation request, so per-recording
            // settings (count, type, test objects, landscape) can be found later. The key set also
            // serves as the id filter for the searches below.
            Map<String, CreateTestCaseFromRecordingRequestRequestV1> recordingRequestIdToTestCaseCreationRequestMap = new HashMap<>(
                    Utils.buildMapFromList(
                            testCaseCreationRequests,
                            CreateTestCaseFromRecordingRequestRequestV1::getRecordingRequestId,
                            CreateTestCaseFromRecordingRequestRequestV1::getSelf
                    )
            );

            // The search is limited to the current user's organization. Requested ids that are not
            // returned are skipped by the loop below and produce no test case.
            RecordingRequestSearchCriteria recordingRequestSearchCriteria = new RecordingRequestSearchCriteria(currentUser.getOrganizationId());
            recordingRequestSearchCriteria.setRecordingRequestIds(new ArrayList<>(recordingRequestIdToTestCaseCreationRequestMap.keySet()));
            List<RecordingRequest> recordingRequests = recordingRequestDao.searchByCriteria(recordingRequestSearchCriteria, true);

            // Collecting the ids into a set first means an integration object shared by several
            // recordings is requested only once.
            List<String> integrationObjectIds = new ArrayList<>(Utils.getValuesSet(recordingRequests, RecordingRequest::getAgentObjectId));
            IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(currentUser.getOrganizationId());
            integrationObjectSearchCriteria.setIntegrationObjectIds(new ArrayList<>(integrationObjectIds));
            // Object data and recording configuration are loaded with the objects, because the
            // loop reads each object's platform and object type.
            integrationObjectSearchCriteria.setInitObjectData(true);
            integrationObjectSearchCriteria.setInitRecordingConfiguration(true);
            List<IntegrationObject> integrationObjects = integrationObjectSearchService.searchByCriteria(integrationObjectSearchCriteria, true);

            // Attaches each loaded object to its recording, so getAgentObject works in the main
            // loop.
            RecordingRequest.fillAgentObjects(recordingRequests, integrationObjects);

            MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(currentUser.getOrganizationId());
            // Messages are searched with the same recording id list as the recordings themselves.
            messageSearchCriteria.setRecordingRequestIds(recordingRequestSearchCriteria.getRecordingRequestIds());
            List<Message> messages = messageDao.searchByCriteria(messageSearchCriteria, true);
            RecordingRequest.fillMessages(recordingRequests, messages);

            // Agent ids come from each recording's deserialized additional data. A recording
            // without that data contributes no agent id.
            List<String> agentIds = new ArrayList<>();
            for (RecordingRequest recordingRequest : recordingRequests) {
                RecordingRequest.AdditionalData deserializedAdditionalData = recordingRequest.getDeserializedAdditionalData();
                if (deserializedAdditionalData != null) {
                    agentIds.add(deserializedAdditionalData.getAgentId());
                }
            }

            AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(currentUser.getOrganizationId());
            agentSearchCriteria.setAgentIds(agentIds);
            // Only agents on platforms allowed for creating and testing integration objects are
            // loaded into the lookup map.
            agentSearchCriteria.setPlatforms(Platform.getAvailablePlatformsForCreatingAndTestingIntegrationObjects());
            Map<String, Agent> agentIdToAgent = Utils.buildIdToObjectMap(agentDao.searchByCriteria(agentSearchCriteria), AbstractEntity::getId);
            List<String> recordingRequestsToDelete = new ArrayList<>();
            List<RecordingRequest> recordingRequestsToUpdate = new ArrayList<>();

            // Runs before any test case is built, so one unlicensed object stops the whole batch
            // before anything is created.
            validateLicenseForTestCaseCreationFromRecordingRequests(recordingRequestIdToTestCaseCreationRequestMap, recordingRequests, agentIdToAgent, true);

            for (RecordingRequest recordingRequest : recordingRequests) {
                CreateTestCaseFromRecordingRequestRequestV1 createTestCaseFromRecordingRequestRequest = recordingRequestIdToTestCaseCreationRequestMap.get(recordingRequest.getId());
                IntegrationObject agentObject = recordingRequest.getAgentObject();
                // Either rejected combination throws from inside the loop, which aborts the whole
                // batch, including recordings that were already processed.
                if (agentObject.getPlatform() == Platform.API_MANAGEMENT && createTestCaseFromRecordingRequestRequest.getTestCaseType() == TestCaseType.BASELINE) {
                    throw new ApplicationException("Only Regression testing is supported for API_MANAGEMENT systems");
                }
                if (agentObject.getPlatform() == Platform.CPI && agentObject.getObjectType().equals(IntegrationObjectType.EVENT_MESH)) {
                    if (createTestCaseFromRecordingRequestRequest.getTestCaseType() == TestCaseType.BASELINE) {
                        throw new ApplicationException("Only Regression testing is supported for event mesh");
                    }
                }

                // Group ids for event mesh messages must be recalculated before the integer
                // representation is derived on the next step, because that step reads the group
                // ids.
                if (agentObject.getPlatform() == Platform.CPI && agentObject.getObjectType().equals(IntegrationObjectType.EVENT_MESH)) {
                    Message.recalculateGroupIds(recordingRequest.getMessages());
                }

                Message.calcMessageGroupIdIntegerRepresentation(recordingRequest.getMessages());

                // Each entry pairs a group's inbound messages with its outbound messages, which
                // are split into lists under their own keys.
                Map<String, Pair<List<Message>, Map<String, List<Message>>>> filteredGroupedMessages = MessageGroupProcessor.groupAndFilterMessagesForTestCaseCreation(
                        recordingRequest.getMessages(),
                        createTestCaseFromRecordingRequestRequest.getCountOfMessagesForTestCase(),
                        true,
                        agentObject
                );

                // Keeps at most the requested number of groups, in the iteration order of the
                // returned map. Example: if the count is 3 and 5 groups come back, the first 3
                // iterated are kept. If only 2 come back, both are kept and the break is never
                // reached.
                Map<String, Pair<List<Message>, Map<String, List<Message>>>> filteredGroupedMessagesForTestcaseCreation = new HashMap<>();
                int countMessageGroupsForTestcaseCreation = 0;
                for (Map.Entry<String, Pair<List<Message>, Map<String, List<Message>>>> entry : filteredGroupedMessages.entrySet()) {
                    filteredGroupedMessagesForTestcaseCreation.put(entry.getKey(), entry.getValue());
                    countMessageGroupsForTestcaseCreation++;

                    if (countMessageGroupsForTestcaseCreation == createTestCaseFromRecordingRequestRequest.getCountOfMessagesForTestCase()) {
                        break;
                    }
                }

                // Order numbers are assigned only to the trimmed groups, before they are validated
                // below.
                orderNumberProcessor.calculateOrderNumbersForFilteredGroupedMessages(
                        recordingRequest.getAgentObject(),
                        filteredGroupedMessagesForTestcaseCreation,
                        null,
                        true
                );

                // Uses the configuration that was saved with the recording, not the one loaded on
                // the integration object.
                initMessageAndPartnerFieldsForAllMessagesInGroups(
                        filteredGroupedMessagesForTestcaseCreation,
                        recordingRequest.getDeserializedAdditionalData().getUsedRecordingConfiguration()
                );

                TestCaseType testCaseType = createTestCaseFromRecordingRequestRequest.getTestCaseType();

                // Validation runs after numbering and after the values are aligned, but before
                // creation, so no test case is built from groups that fail it.
                orderNumberProcessor.validateOrderNumber(
                        agentObject,
                        filteredGroupedMessagesForTestcaseCreation,
                        false,
                        recordingRequest.getId()
                );

                // A new random group id is made once per recording, so every test case created
                // from one recording shares that id.
                Map<String, TestCase> testCaseMap = commonTestCaseCreationService.createTestCases(
                        TestCaseCreationRequest.builder()
                                .filteredGroupedMessagesForTestcaseCreation(filteredGroupedMessagesForTestcaseCreation)
                                .agentObjectId(recordingRequest.getAgentObjectId())
                                .hasConfidentialData(recordingRequest.isHasConfidentialData())
                                .testObjectIds(createTestCaseFromRecordingRequestRequest.getTestObjectIds())
                                .agent(agentIdToAgent.get(recordingRequest.getDeserializedAdditionalData().getAgentId()))
                                .creatorUserName(currentUser.getName())
                                .testingTemplateId(recordingRequest.getTestingTemplateId())
                                .testcaseTitle("default")
                                .testcaseType(testCaseType)
                                .groupId(UUID.randomUUID().toString())
                                .migratedFromProToCpi(false)
                                .landscapeId(createTestCaseFromRecordingRequestRequest.getLandscapeId())
                                .sourceOfData(initSourceOfDataFromRecording(recordingRequest))
                                .batchMode(true)
                                .build()
                );

                // Test cases from all recordings are gathered into the one list that is returned.
                createdTestCases.addAll(testCaseMap.values());

                // Without the per-message-and-partner strategy, the stored message count is
                // reduced by the number of groups used. Example: 10 recorded and 3 groups used
                // leaves 7, so the recording is updated. With 3 recorded and 3 used the difference
                // is 0, so the recording is deleted.
                if (!recordingRequest.getDeserializedAdditionalData().getUsedRecordingConfiguration().isEnablePerMessageAndPartnerCombinationStrategy()) {
                    // update message count for to be done recordings
                    int messageCountDiff = recordingRequest.getMessageCount() - filteredGroupedMessagesForTestcaseCreation.size();

                    if (messageCountDiff == 0) {
                        recordingRequestsToDelete.add(recordingRequest.getId());
                    } else {
                        recordingRequest.setMessageCount(messageCountDiff);
                        recordingRequestsToUpdate.add(recordingRequest);
                    }
                } else {
                    // With the strategy on, only inbound messages are fed back into the
                    // recording's per-message-and-partner tracking. The recording is deleted once
                    // every required combination is recorded. Otherwise it is added to neither
                    // list.
                    List<Message> inboundMessages = ListUtils.select(recordingRequest.getMessages(), message -> Direction.INBOUND.equals(message.getDirection()));
                    recordingRequest.fillReceivedMessageGroupsPerMessageAndPartner(inboundMessages);

                    if (recordingRequest.checkIfAllRequiredMessagesRecorded()) {
                        recordingRequestsToDelete.add(recordingRequest.getId());
                    }
                }
            }


            // Deletes run in a single call after the loop, so a failure in any recording's
            // processing leaves no recording deleted.
            if (CollectionUtils.isNotEmpty(recordingRequestsToDelete)) {
                recordingRequestDao.deleteByIds(recordingRequestsToDelete, true);
            }

            recordingRequestsToUpdate.forEach(recordingRequestDao::update);

            return createdTestCases;
        } catch (LicenseException ex) {
            // Licence exceptions are rethrown as they are, so callers keep their missing-object
            // details.
            throw ex;
        } catch (DuplicatedOrderNumberException ex) {
            // Rebuilt with the common prefix while keeping the exception's additional data.
            throw new DuplicatedOrderNumberException("Error occurred during test case creation:\n " + ex.getMessage(), ex.getAdditionalData());
        } catch (Exception ex) {
            // Any other failure, including the assertion and platform checks above, is wrapped
            // with the same prefix and keeps the original as its cause.
            throw new ApplicationException("Error occurred during test case creation:\n " + ex.getMessage(), ex);
        }
    }

    /**
     * Checks each distinct integration object once and collects the missing licence items from all
     * failures, rather than stopping at the first one. Example: three recordings on two objects
     * lead to two validator calls. If both calls fail, one exception is thrown that lists the
     * items from both.
     */
    private void validateLicenseForTestCaseCreationFromRecordingRequests(
            Map<String, CreateTestCaseFromRecordingRequestRequestV1> recordingRequestIdToTestCaseCreationRequestMap,
            List<RecordingRequest> recordingRequests,
            Map<String, Agent> agentIdToAgent,
            boolean batchMode) {
        Set<MissingObjectLicenseItem> missingObjectLicenseItems = new HashSet<>();
        Set<String> checkedAgentObjectIds = new HashSet<>();
        for (RecordingRequest recordingRequest : recordingRequests) {
            try {
                // Recordings that share an integration object already checked are skipped.
                if (checkedAgentObjectIds.contains(recordingRequest.getAgentObjectId())) {
                    continue;
                }
                CreateTestCaseFromRecordingRequestRequestV1 createTestCaseFromRecordingRequestRequest = recordingRequestIdToTestCaseCreationRequestMap.get(recordingRequest.getId());
                // The id is marked as checked before validating, so an object that fails is not
                // validated again for later recordings.
                checkedAgentObjectIds.add(recordingRequest.getAgentObjectId());
                // The platform is read from the recording's agent in the loaded agent map, not
                // from the integration object.
                testCaseLicenceValidator.validateLicenseForTestCaseCreation(
                        agentIdToAgent.get(recordingRequest.getAgentId()).getPlatform(),
                        false,
                        recordingRequest.getOrganizationId(),
                        batchMode
                );
            } catch (ObjectLicenseException ex) {
                // Only ObjectLicenseException is collected. Any other exception from the validator
                // leaves the loop at once.
                missingObjectLicenseItems.addAll(ex.getMissingObjectLicenseData().getMissingObjectLicenseItems());
            }
        }

        // The set removes duplicate items. The message lists what licenseService reports for them,
        // joined with a comma and a newline.
        if (!missingObjectLicenseItems.isEmpty()) {
            throw new ObjectLicenseException(
                    String.format("The following objects are not licensed for testing:\n%s",
                            StringUtils.join(licenseService.getNotLicensedObjects(missingObjectLicenseItems, new ArrayList<>()), ",\n")
                    ),
                    new MissingObjectLicenseData(new ArrayList<>(missingObjectLicenseItems), null)
            );
        }
    }

    /**
     * Within each group, copies the message and partner values across directions, following the
     * saved configuration. When a value's direction is INBOUND, the first inbound message's value
     * is copied onto every outbound message. Otherwise, the first outbound message's value is
     * copied onto every inbound message, and this happens only if the group has outbound messages.
     */
    private void initMessageAndPartnerFieldsForAllMessagesInGroups(
            Map<String, Pair<List<Message>, Map<String, List<Message>>>> messageGroups,
            IntegrationObject.RecordingConfiguration usedRecordingConfiguration) {
        for (Pair<List<Message>, Map<String, List<Message>>> messageGroup : messageGroups.values()) {
            // Each group's inbound list must hold at least one message, because the first one is
            // read unconditionally.
            Message firstInboundMessage = messageGroup.getKey().get(0);
            List<Message> outboundMessages = new ArrayList<>();

            // Outbound lists are flattened in the iteration order of their map. "First outbound"
            // means the first message of this flattened list.
            if (MapUtils.isNotEmpty(messageGroup.getValue())) {
                for (List<Message> outboundMessageGroupValues : messageGroup.getValue().values()) {
                    outboundMessages.addAll(outboundMessageGroupValues);
                }
            }

            Message firstOutboundMessage = CollectionUtils.isNotEmpty(outboundMessages)
                    ? outboundMessages.get(0)
                    : null;

            // handle message expression
            if (usedRecordingConfiguration.messageExpressionDirection().equals(Direction.INBOUND)) {
                // With no outbound messages, this loop does nothing and the group is left
                // unchanged.
                for (Message outboundMessage : outboundMessages) {
                    outboundMessage.getDeserializedAdditionalData().setMessage(
                            firstInboundMessage.getDeserializedAdditionalData().getMessage()
                    );
                }
            } else {
                // Skipped when the group has no outbound messages, so inbound values stay as they
                // were recorded.
                if (firstOutboundMessage != null) {
                    for (Message inboundMessage : messageGroup.getKey()) {
                        inboundMessage.getDeserializedAdditionalData().setMessage(
                                firstOutboundMessage.getDeserializedAdditionalData().getMessage()
                        );
                    }
                }
            }

            // handle partner expression
            if (usedRecordingConfiguration.partnerExpressionDirection().equals(Direction.INBOUND)) {
                // Partner values follow the same rule as message values, but read their own
                // configured direction, so the two can flow in opposite directions.
                for (Message outboundMessage : outboundMessages) {
                    outboundMessage.getDeserializedAdditionalData().setPartner(
                            firstInboundMessage.getDeserializedAdditionalData().getPartner()
                    );
                }
            } else {
                // As with messages, inbound partners are overwritten only when an outbound message
                // exists.
                if (firstOutboundMessage != null) {
                    for (Message inboundMessage : messageGroup.getKey()) {
                        inboundMessage.getDeserializedAdditionalData().setPartner(
                                firstOutboundMessage.getDeserializedAdditionalData().getPartner()
                        );
                    }
                }
            }
        }
    }

    /**
     * Marks the data as coming from a recording, with no manually appended messages. The creation
     * date is taken from the recording, and the last change date is the moment of the call.
     */
    private SourceOfData initSourceOfDataFromRecording(RecordingRequest recordingRequest) {
        return SourceOfData.builder()
                .hasManuallyAppendedMessages(false)
                .testCaseSourceDataType(TestCaseSourceDataType.RECORDING)
                .lastChangeDate(new Date())
                .creationDate(recordingRequest.getCreationDate())
                .build();
    }
}

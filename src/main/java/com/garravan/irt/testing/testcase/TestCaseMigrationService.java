/*
 * Copies PI test cases and their messages into new test cases bound to a CPI integration flow,
 * flow chain or B2B scenario. It also lists the distinct PI interface keys of given test cases, so
 * a caller can map each key to a flow element. migrateTestCases checks the license and the target
 * object, then resolves the agent and the testing template. It then calls
 * createTestCasesAndMessages, which inserts the copies through the batch mappers and fills two
 * lists that drive the progress event and the optional run-steps override.
 * buildPiMessageInterfaceKey is the one format shared by the key listing and the key-to-element
 * map in the migration request. Migration writes go through batch-mode mappers after
 * trackedObjectDao.initBatchSession, inside one transaction.
 */
package com.garravan.irt.testing.testcase;

import com.garravan.commons.Utils;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.audit.AuditService;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestCaseSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.B2BScenarioObjectData;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.ComparisonSettings;
import com.garravan.irt.common.model.ComparisonSettingsData;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.SourceOfData;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestingTemplate;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.RunStepsSelectionStrategy;
import com.garravan.irt.common.model.enumeration.TestCaseSourceDataType;
import com.garravan.irt.common.model.organizationprogress.OrganizationProgressEvent;
import com.garravan.irt.common.model.organizationprogress.OrganizationProgressEventType;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.BlobStoreEntryMapper;
import com.garravan.irt.dao.MessageMapper;
import com.garravan.irt.dao.TestCaseMapper;
import com.garravan.irt.dao.daowrapper.ComparisonSettingsDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.devops.pitocpimigration.utils.MigrationUtils;
import com.garravan.irt.service.LicenseService;
import com.garravan.irt.service.organizationprogress.OrganizationProgressNotifier;
import com.garravan.irt.testing.integrationobject.IntegrationObjectService;
import com.garravan.irt.testing.sharedconfig.SharedConfigService;
import com.garravan.irt.testing.testcase.creation.TestingTemplateProcessor;
import com.garravan.irt.testing.testcase.dto.MigrateTestCasesRequest;
import com.garravan.irt.testing.testcase.dto.MigrateTestCasesResponse;
import com.garravan.irt.testing.testcase.message.MessageDataService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class TestCaseMigrationService {

    /**
     * Flow element id whose map entries are left out of the run-steps filter; the check uses
     * equalsIgnoreCase, so any letter case of this value is skipped.
     */
    private static final String STEP_ID_TO_SKIP_IN_STEPS_FILTER = "ignored";
    private final MessageDao messageDao;
    private final ComparisonSettingsDao comparisonSettingsDao;
    /**
     * The four mappers below are the batch-qualified variants; migration uses them for both its
     * reads and its inserts.
     */
    private final TestCaseMapper batchTestCaseMapper;
    private final AgentMapper batchAgentMapper;
    private final MessageMapper batchMessageMapper;
    private final BlobStoreEntryMapper batchBlobStoreEntryMapper;
    private final TrackedObjectDao trackedObjectDao;
    private final IntegrationObjectService integrationObjectService;
    private final MessageDataService messageDataService;
    private final SharedConfigService sharedConfigService;
    private final LicenseService licenseService;
    private final OrganizationProgressNotifier organizationProgressNotifier;
    private final IntegrationObjectSearchService integrationObjectSearchService;
    private final AuditService auditService;
    private final TestingTemplateProcessor testingTemplateProcessor;

    /**
     * Spring supplies the batch mapper variants by qualifier name; the plain MessageDao is used
     * for the non-batch key listing.
     */
    public TestCaseMigrationService(
            ComparisonSettingsDao comparisonSettingsDao,
            @Qualifier("batchTestCaseMapper") TestCaseMapper batchTestCaseMapper,
            @Qualifier("batchAgentMapper") AgentMapper batchAgentMapper,
            @Qualifier("batchMessageMapper") MessageMapper batchMessageMapper,
            @Qualifier("batchBlobStoreEntryMapper") BlobStoreEntryMapper batchBlobStoreEntryMapper,
            TrackedObjectDao trackedObjectDao,
            IntegrationObjectService integrationObjectService,
            MessageDataService messageDataService,
            AuditService auditService,
            MessageDao messageDao,
            SharedConfigService sharedConfigService,
            LicenseService licenseService,
            OrganizationProgressNotifier organizationProgressNotifier,
            IntegrationObjectSearchService integrationObjectSearchService,
            TestingTemplateProcessor testingTemplateProcessor) {
        this.comparisonSettingsDao = comparisonSettingsDao;
        this.batchTestCaseMapper = batchTestCaseMapper;
        this.batchAgentMapper = batchAgentMapper;
        this.batchMessageMapper = batchMessageMapper;
        this.batchBlobStoreEntryMapper = batchBlobStoreEntryMapper;
        this.trackedObjectDao = trackedObjectDao;
        this.integrationObjectService = integrationObjectService;
        this.messageDataService = messageDataService;
        this.sharedConfigService = sharedConfigService;
        this.auditService = auditService;
        this.messageDao = messageDao;
        this.licenseService = licenseService;
        this.organizationProgressNotifier = organizationProgressNotifier;
        this.integrationObjectSearchService = integrationObjectSearchService;
        this.testingTemplateProcessor = testingTemplateProcessor;
    }

    /**
     * Produces the sorted, de-duplicated interface keys of every message of the given test cases,
     * in the format buildPiMessageInterfaceKey builds, so they can be offered for mapping to flow
     * elements.
     */
    public List<String> buildPiMessageInterfaceKeysForTestCases(List<String> testCaseIds, String organizationId) {
        log.debug("#buildPiMessageInterfaceKeysForTestCases(List<String> testCaseIds, String organizationId: {}, {}", testCaseIds, organizationId);
        boolean batchMode = false;

        // Reads with batchMode false, so this listing does not depend on a batch session being
        // open.
        List<Message> messages = messageDao.searchByCriteria(MessageSearchCriteria.builder(organizationId).testCaseIds(testCaseIds).build(), batchMode);

        // Messages that share stage, parties, interface and operation mapping collapse into one
        // key; the sort is plain string order, so a key starting with "10|" comes before one
        // starting with "2|".
        return messages.stream()
                .map(this::buildPiMessageInterfaceKey)
                .distinct()
                .sorted()
                .collect(Collectors.toList());
    }

    /**
     * Runs the whole migration in one transaction: validate, create or reuse the testing template,
     * copy test cases and messages, publish progress, and optionally rewrite the run-steps
     * selection; the response carries only the template id.
     */
    @Transactional
    public MigrateTestCasesResponse migrateTestCases(MigrateTestCasesRequest migrateTestCasesRequest, String currentUserName, String organizationId) {
        log.debug("#migrateTestCases(MigrateTestCasesRequest migrateTestCasesRequest, String currentUserName, String organizationId): {}, {}, {}",
                migrateTestCasesRequest, currentUserName, organizationId);

        boolean batchMode = true;

        // Opens the batch session before any batch-mode read or write below.
        trackedObjectDao.initBatchSession();
        licenseService.validatePiToCpiMigrationLicenseEndDate(organizationId, true);
        IntegrationObject cpiIntegrationObject = integrationObjectSearchService.getIntegrationObjectById(migrateTestCasesRequest.getCpiIntegrationObjectId(), organizationId);
        // Only objects whose type is CPI iflow related or B2B_SCENARIO are accepted; a missing
        // object gets the same error.
        if (cpiIntegrationObject == null || (!cpiIntegrationObject.getObjectType().isCpiIFlowRelated() && cpiIntegrationObject.getObjectType() != IntegrationObjectType.B2B_SCENARIO)) {
            throw new ApplicationException("CPI integration object wasn't found by id " +
                    migrateTestCasesRequest.getCpiIntegrationObjectId());
        }
        // Rejected before anything is inserted, so no partial migration is written for such a
        // flow.
        if (cpiIntegrationObject.getCpiIntegrationObjectData().getDeserializedAdditionalData().isHasParallelMulticastAndNotUpdatedManuallyYet()) {
            throw new ApplicationException("IFlow has a Parallel Gateway element. Due to a known bug in CPI, the order of the Multicast index may be indeterminate unless you manually update the IFlow via the CPI UI. This can affect testing. Please re-save the IFlow and then synchronize it in the Garravan tool.");
        }

        // createTestCasesAndMessages reads this agent's confidential flag, system id, platform and
        // id for every copied record.
        Agent targetAgent = batchAgentMapper.getByIdAndOrganizationId(cpiIntegrationObject.getAgentId(), organizationId);
        // The template is found or created from the suite id and title; its id is linked to each
        // new test case and returned in the response.
        TestingTemplate testingTemplate = testingTemplateProcessor.createOrGetTestingTemplate(
                migrateTestCasesRequest.getTestSuiteId(),
                migrateTestCasesRequest.getTestSuiteTitle(),
                currentUserName,
                organizationId
        );

        // Both lists are filled by createTestCasesAndMessages; the inbound list also receives the
        // extra inbound messages created for the scheduler case.
        List<TestCase> migratedTestCases = new ArrayList<>();
        List<Message> migratedInboundMessages = new ArrayList<>();

        createTestCasesAndMessages(
                migratedTestCases,
                migratedInboundMessages,
                migrateTestCasesRequest.getTestCaseIds(),
                migrateTestCasesRequest.getPiMessageInterfaceKeyToIFlowElement(),
                cpiIntegrationObject,
                targetAgent,
                testingTemplate.getId(),
                currentUserName, organizationId,
                batchMode
        );

        // No event is sent for an empty id list; for any other list, reaching this point means
        // every requested test case was copied, because a missing one throws.
        if (migratedTestCases.size() > 0) {
            OrganizationProgressEvent organizationProgressEvent = new OrganizationProgressEvent(organizationId, OrganizationProgressEventType.TEST_CASE_MIGRATED_FROM_PI_TO_CPI);
            organizationProgressEvent.setMigratedTestCasesNumber(migratedTestCases.size());
            // The count of inbound messages is reported as the number of migrated message groups.
            organizationProgressEvent.setMigratedMessageGroupsNumber(migratedInboundMessages.size());
            organizationProgressNotifier.publishEvent(organizationProgressEvent);
        }

        // Uses the same key-to-element map as the message enrichment to build the run-steps
        // filter.
        if (migrateTestCasesRequest.isOverrideRunStepsSelection()) {
            overrideRunStepsSelectionFlag(cpiIntegrationObject, migratedTestCases, migrateTestCasesRequest.getPiMessageInterfaceKeyToIFlowElement(), batchMode);
        }

        MigrateTestCasesResponse migrateTestCasesResponse = new MigrateTestCasesResponse();
        migrateTestCasesResponse.setTestSuiteId(testingTemplate.getId());
        return migrateTestCasesResponse;

    }

    /**
     * Loads all messages and test cases for the ids in two queries, then walks the ids in request
     * order. For each id it validates confidentiality, inserts a new test case with its links, and
     * copies each message with a new group, external id and payload. One audit entry per source
     * test case is built up and saved at the end.
     */
    private void createTestCasesAndMessages(
            List<TestCase> migratedTestCases,
            List<Message> migratedInboundMessages,
            List<String> testCaseIds,
            Map<String, MigrateTestCasesRequest.IFlowElement> piMessageInterfaceKeyToIFlowElement,
            IntegrationObject cpiIntegrationObject,
            Agent targetAgent,
            String testingTemplateId,
            String currentUserName,
            String organizationId,
            boolean batchMode) {

        //load messages of test cases
        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
        messageSearchCriteria.setTestCaseIds(testCaseIds);
        // Groups the loaded messages into lists keyed by their test case id.
        Map<String, List<Message>> testCaseIdToMessages = Utils.buildIdToObjectsMapFromList(batchMessageMapper.searchByCriteria(messageSearchCriteria), Message::getTestCaseId);

        //load test cases
        TestCaseSearchCriteria testCaseSearchCriteria = new TestCaseSearchCriteria(organizationId);
        testCaseSearchCriteria.setTestCaseIds(testCaseIds);
        List<TestCase> testCases = batchTestCaseMapper.searchByCriteria(testCaseSearchCriteria);
        Map<String, TestCase> testCaseMap = Utils.buildIdToObjectMap(testCases, TestCase::getId);

        CpiIntegrationObjectData cpiIntegrationObjectData = cpiIntegrationObject.getCpiIntegrationObjectData();
        // The tracked object's last change date is preferred as the source-of-data date; when no
        // tracked object is found, the object's last synchronization date is used.
        TrackedObject cpiTrackedObject = trackedObjectDao.getById(
                cpiIntegrationObjectData.getDeserializedAdditionalData().getTrackedObjectId(), batchMode
        );
        // For a CHAIN the sender flow's technical name is stamped on messages; any other type uses
        // its own. The source-of-data name below always uses the object's own technical name.
        String technicalName = cpiIntegrationObject.getObjectType() == IntegrationObjectType.CHAIN
                ? cpiIntegrationObject.getCpiIntegrationObjectData().getDeserializedAdditionalData().getSenderIFlow().getTechnicalName()
                : cpiIntegrationObject.getCpiIntegrationObjectData().getTechnicalName();
        boolean targetAgentHasConfidentialData = targetAgent.isHasConfidentialData();
        // One audit entry per source test case id, created on its first copied message.
        Map<String, AuditEntry> testCaseIdToMessageAuditEntryMap = new HashMap<>();
        // Shared by all test cases in this call, so source messages with the same group id get the
        // same new id even across test cases.
        Map<String, String> sourceGroupIdToNewGroupId = new HashMap<>();
        for (String testCaseId : testCaseIds) {
            TestCase sourceTestCase = testCaseMap.get(testCaseId);
            // One unknown id aborts the whole migration.
            if (sourceTestCase == null) {
                throw new ApplicationException(String.format("Test case with id %s wasn't found.", testCaseId));
            }
            // A confidential source test case may only go to an agent marked as holding
            // confidential data.
            if (sourceTestCase.isHasConfidentialData() && !targetAgentHasConfidentialData) {
                throw new ApplicationException(String.format(
                        "Test case with id %s has confidential data but Agent %s is not marked as having confidential data",
                        testCaseId, targetAgent.getSystemId()));
            }

            // Only title and test case type are taken from the source; ownership, dates and
            // processing type are set fresh, and processing type starts as UNDEFINED.
            TestCase migratedTestCase = new TestCase();
            migratedTestCase.setOrganizationId(organizationId);
            migratedTestCase.setAgentObjectId(cpiIntegrationObject.getId());
            migratedTestCase.setCreationDate(new Date());
            migratedTestCase.setCreatedBy(currentUserName);
            migratedTestCase.setProcessingType(ProcessingType.UNDEFINED);
            migratedTestCase.setTitle(sourceTestCase.getTitle());
            migratedTestCase.setTestCaseType(sourceTestCase.getTestCaseType());
            // Confidentiality follows the target agent, not the source test case.
            migratedTestCase.setHasConfidentialData(targetAgentHasConfidentialData);
            migratedTestCase.setAgentSystemId(targetAgent.getSystemId());

            // A B2B scenario takes message and partner from its inbound-direction data; other
            // types keep the source test case's values.
            if (cpiIntegrationObject.getObjectType() == IntegrationObjectType.B2B_SCENARIO) {
                B2BScenarioObjectData b2BScenarioObjectData = cpiIntegrationObjectData.getDeserializedAdditionalData().getB2BScenarioObjectData();
                migratedTestCase.setMessage(b2BScenarioObjectData.getMessageForInboundDirection());
                migratedTestCase.setPartner(b2BScenarioObjectData.getPartnerForInboundDirection());
            } else {
                migratedTestCase.setMessage(sourceTestCase.getMessage());
                migratedTestCase.setPartner(sourceTestCase.getPartner());
            }

            migratedTestCase.getDeserializedAdditionalData().setAgentId(targetAgent.getId());
            migratedTestCase.getDeserializedAdditionalData().setMigratedFromProToCpi(true);
            migratedTestCase.getDeserializedAdditionalData().setSourcePiTestCaseCreationDate(sourceTestCase.getCreationDate());
            migratedTestCase.getDeserializedAdditionalData().setSourceOfData(createSourceOfDataForPiTestCaseMigration(
                    cpiIntegrationObjectData.getTechnicalName(),
                    cpiTrackedObject != null ? cpiTrackedObject.getLastChangeDate() : cpiIntegrationObject.getLastSynchronizationDate(),
                    targetAgent.getSystemId()
            ));
            // The setters above change the deserialized form; serializing here puts them into the
            // data the insert writes.
            migratedTestCase.serializeAdditionalData();
            batchTestCaseMapper.insert(migratedTestCase);
            // Both links read the test case id after the insert.
            batchTestCaseMapper.addLinkToTestObject(migratedTestCase.getId(), migratedTestCase.getAgentObjectId());
            batchTestCaseMapper.addLinkToTestingTemplate(migratedTestCase.getId(), testingTemplateId);

            List<Message> sourceMessages = testCaseIdToMessages.get(testCaseId);

            for (Message sourceMessage : sourceMessages) {
                // If a message has confidential data but its corresponding test case does not mark this, throw an error
                if (sourceMessage.isHasConfidentialData() && !sourceTestCase.isHasConfidentialData()) {
                    // The error names the test case by creation date, message and partner, e.g.
                    // "05/03/2021 14:07:09|ORDERS|ACME".
                    FastDateFormat dateFormat = FastDateFormat.getInstance("dd/MM/yyyy HH:mm:ss");
                    String creationDate = dateFormat.format(sourceTestCase.getCreationDate());
                    String testCaseTitle = String.format("%s|%s|%s", creationDate, sourceTestCase.getMessage(), sourceTestCase.getPartner());
                    throw new ApplicationException(
                            String.format("Message %s has confidential data but Test Case %s doesn't have confidential data", sourceMessage.getTitle(), testCaseTitle)
                    );
                }
                //exclude inbound EDI XML messages for b2b case

                if (sourceMessage.getStage() == MessageProcessingStage.INBOUND_EDI_XML
                        &&
                        cpiIntegrationObject.getObjectType() == IntegrationObjectType.B2B_SCENARIO) {
                    // Skipped messages get no new group id, are not counted and are not linked in
                    // the audit entry.
                    continue;
                }
                // The first message of source group "g1" creates a random UUID; each later message
                // of "g1" reuses it.
                String newGroupId = sourceGroupIdToNewGroupId.computeIfAbsent(sourceMessage.getGroupId(), k -> UUID.randomUUID().toString());

                // Starts from a copy of the source message; identity fields are overwritten below.
                Message migratedMessage = Message.copyMessage(sourceMessage);
                migratedMessage.setObjectType(cpiIntegrationObject.getObjectType());

                if (cpiIntegrationObject.getObjectType().isCpiIFlowRelated()) {
                    // When the flow has a request-reply step related to a scheduler, the copied
                    // inbound message is turned outbound. Two extra messages are then added in the
                    // same group: an inbound placeholder and an outbound message at that
                    // request-reply flow id.
                    if (migratedMessage.getDirection() == Direction.INBOUND && cpiIntegrationObjectData.getDeserializedAdditionalData().getMessageFlowIdOfRequestReplyRelatedToScheduler() != null) {
                        migratedMessage.setDirection(Direction.OUTBOUND);
                        // create new inbound
                        Message inboundMessage = createAdditionalMessageForScheduledCase(technicalName, targetAgent, currentUserName, organizationId, migratedTestCase.getId(),
                                "${determineDuringFirstRun}", newGroupId, sourceMessage, Direction.INBOUND);
                        // Only the extra inbound message is counted, since the copied message is
                        // now outbound and fails the inbound check further down.
                        migratedInboundMessages.add(inboundMessage);

                        // create new outbound
                        createAdditionalMessageForScheduledCase(technicalName, targetAgent, currentUserName, organizationId, migratedTestCase.getId(),
                                cpiIntegrationObjectData.getDeserializedAdditionalData().getMessageFlowIdOfRequestReplyRelatedToScheduler(), newGroupId,
                                sourceMessage, Direction.OUTBOUND);
                    }

                    // Placeholders come first; the enrichment below can then replace the model
                    // step id and technical name when the source key is mapped.
                    initializeInterfaceValues(migratedMessage, sourceMessage, "${determineDuringFirstRun}", technicalName);

                    enrichMigratedMessageWithIFlowElementIdByPiMessageInterfaceKeyIfPossible(migratedMessage, sourceMessage, piMessageInterfaceKeyToIFlowElement);
                } else if (cpiIntegrationObject.getObjectType() == IntegrationObjectType.B2B_SCENARIO) {
                    // B2B messages get message and partner from the scenario data instead of
                    // flow-element values.
                    Message.initMessageAndPartnerByB2BScenarioObjectData(
                            migratedMessage,
                            cpiIntegrationObjectData.getDeserializedAdditionalData().getB2BScenarioObjectData()
                    );
                }
                migratedMessage.getDeserializedAdditionalData().setSourceSystemPlatform(targetAgent.getPlatform());
                // Serialized after the last change to the additional data; the fields set next are
                // plain columns, not part of it.
                migratedMessage.serializeAdditionalData();

                migratedMessage.setHasConfidentialData(targetAgentHasConfidentialData);
                // Each copy gets a new external id so it does not share the source's.
                migratedMessage.setExternalId(UUID.randomUUID().toString());
                migratedMessage.setTestCaseId(migratedTestCase.getId());
                migratedMessage.setGroupId(newGroupId);
                // Cleared first so a source without a payload leaves the copy without one.
                migratedMessage.setPayloadId(null);

                if (sourceMessage.getPayloadId() != null) {
                    // The payload entry is copied and the copy inserted; the message takes the
                    // copy's id, read before the copy's insert, so it does not point at the source
                    // payload.
                    BlobStoreEntry sourceBlobStoreEntry = batchBlobStoreEntryMapper.getByIdAndOrganizationId(sourceMessage.getPayloadId(), organizationId);
                    BlobStoreEntry copiedPayload = BlobStoreEntry.copyBlobStoreEntry(sourceBlobStoreEntry);
                    migratedMessage.setPayloadId(copiedPayload.getId());
                    batchBlobStoreEntryMapper.insert(copiedPayload);
                }

                // Message data is written before the message row itself.
                messageDataService.insertOrUpdateByMessageAdditionalDataBatchMode(migratedMessage);

                batchMessageMapper.insert(migratedMessage);

                if (migratedMessage.getDirection() == Direction.INBOUND) {
                    migratedInboundMessages.add(migratedMessage);
                }
                // The first copied message of a test case creates the entry with a singular
                // header; any further message switches it to the plural header. Every copy is
                // linked to the entry.
                AuditEntry messageAuditEntry = testCaseIdToMessageAuditEntryMap.get(testCaseId);
                if (messageAuditEntry == null) {
                    messageAuditEntry = AuditService.objectLifecycleAuditEntry(currentUserName, EventName.CREATED, "Message was created (copied from another message)", organizationId);
                    AuditService.addTestCaseLinkToAuditEntry(messageAuditEntry, sourceTestCase);
                    testCaseIdToMessageAuditEntryMap.put(testCaseId, messageAuditEntry);
                } else {
                    messageAuditEntry.setMessageHeader("Messages were created (copied from other messages)");
                }
                AuditService.addMessageLinkToAuditEntry(messageAuditEntry, migratedMessage);
            }

            // Added only after all of its messages are copied, so a failure part way leaves it out
            // of the list.
            migratedTestCases.add(migratedTestCase);
        }
        // All audit entries are saved in one call after every test case has been processed; a test
        // case whose messages were all skipped adds none.
        auditService.saveInTheSameTransactionWithBatchMode(testCaseIdToMessageAuditEntryMap.values());
    }

    /**
     * Builds and inserts a message for the scheduler case with fixed values: order number "1",
     * IFLOW type, BEFORE_SENDER_MAPPING stage, TEXT type and child count 1. Activity and branch
     * are placeholders, and the model step id comes from the caller, a placeholder for inbound and
     * the request-reply flow id for outbound. It writes an empty payload entry, then the message
     * data, then the message, and returns the message.
     */
    private Message createAdditionalMessageForScheduledCase(String iflowTechnicalName, Agent targetAgent, String currentUserName, String organizationId, String testCaseId, String iflowElementId, String newGroupId, Message sourceMessage, Direction direction) {
        Message message = new Message();

        message.setGroupId(newGroupId);
        message.setOrderNumber("1");
        message.setObjectType(IntegrationObjectType.IFLOW);
        message.setOrganizationId(organizationId);
        message.setCreatedBy(currentUserName);
        message.setCreationDate(new Date());
        message.setProcessingType(sourceMessage.getProcessingType());
        message.setRemoteProcessingDate(new Date());
        message.setStage(MessageProcessingStage.BEFORE_SENDER_MAPPING);
        message.setDirection(direction);
        message.setMessageType(FileType.TEXT);

        message.getDeserializedAdditionalData().setModelStepId(iflowElementId);
        message.getDeserializedAdditionalData().setActivity("${determineDuringFirstRun}");
        message.getDeserializedAdditionalData().setBranchId("${determineDuringFirstRun}");
        message.getDeserializedAdditionalData().setChildCount(1);
        message.getDeserializedAdditionalData().setIflowTechnicalName(iflowTechnicalName);
        message.getDeserializedAdditionalData().setSourceSystemPlatform(targetAgent.getPlatform());

        message.setHasConfidentialData(targetAgent.isHasConfidentialData());
        message.setExternalId(UUID.randomUUID().toString());
        message.setTestCaseId(testCaseId);
        message.setGroupId(newGroupId);
        message.setPayloadId(null);
        message.serializeAdditionalData();

        // The new message always gets its own empty payload instead of a copied one.
        BlobStoreEntry newBlobStoreEntry = createEmptyBlobStoreEntry(currentUserName, organizationId);
        message.setPayloadId(newBlobStoreEntry.getId());
        batchBlobStoreEntryMapper.insert(newBlobStoreEntry);

        messageDataService.insertOrUpdateByMessageAdditionalDataBatchMode(message);
        batchMessageMapper.insert(message);

        return message;
    }

    /**
     * Builds an uncompressed, zero-length TEXT message payload entry owned by the user and
     * organization; it is not inserted here, the caller does that.
     */
    private BlobStoreEntry createEmptyBlobStoreEntry(String currentUserName, String organizationId) {
        BlobStoreEntry newBlobStoreEntry = new BlobStoreEntry();
        newBlobStoreEntry.setEntryType(BlobStoreEntryType.MESSAGE_PAYLOAD);
        newBlobStoreEntry.setCompressed(false);
        newBlobStoreEntry.setPayload(new byte[0]);
        newBlobStoreEntry.setCreationDate(new Date());
        newBlobStoreEntry.setCreatedBy(currentUserName);
        newBlobStoreEntry.setOrganizationId(organizationId);
        newBlobStoreEntry.getDeserializedAdditionalData().setFileType(FileType.TEXT);
        newBlobStoreEntry.serializeAdditionalData();
        return newBlobStoreEntry;
    }

    /**
     * Key layout is stage number|from party|from component|interface name|interface namespace|to
     * party|to component. Empty parts become "" so positions stay fixed; stage 1 with only from
     * component "SYS_A", interface "MI_Order", namespace "urn:x" and to component "SYS_B" gives
     * "1||SYS_A|MI_Order|urn:x||SYS_B".
     */
    private String buildPiMessageInterfaceKey(Message piMessage) {
        Message.AdditionalData additionalData = piMessage.getDeserializedAdditionalData();
        String piMessageInterfaceKey = StringUtils.joinWith("|",
                piMessage.getStage().getStageNumber(),
                StringUtils.defaultIfEmpty(additionalData.getFrom().getPartyID(), ""),
                StringUtils.defaultIfEmpty(additionalData.getFrom().getComponentID(), ""),
                StringUtils.defaultIfEmpty(additionalData.getInterfaceInfo().getName(), ""),
                StringUtils.defaultIfEmpty(additionalData.getInterfaceInfo().getNamespace(), ""),
                StringUtils.defaultIfEmpty(additionalData.getTo().getPartyID(), ""),
                StringUtils.defaultIfEmpty(additionalData.getTo().getComponentID(), "")
        );

        // Without an operation mapping the plain key is returned; with one, MigrationUtils adds
        // it, so the same interface used by different mappings gives distinct keys.
        if (StringUtils.isEmpty(additionalData.getOperationMapping())) {
            return piMessageInterfaceKey;
        }

        return MigrationUtils.enrichKeyWithOperationMappingName(piMessageInterfaceKey, additionalData.getOperationMapping());
    }

    /**
     * Sets model step id, activity and branch id to the given placeholder and stamps the technical
     * name. Child count is 1 for INBOUND_EDI_XML and otherwise the stage number as an integer,
     * e.g. stage number 3 gives child count 3.
     */
    private void initializeInterfaceValues(Message migratedMessage, Message sourceMessage, String macroConstant, String iflowTechnicalName) {
        migratedMessage.getDeserializedAdditionalData().setModelStepId(macroConstant);
        migratedMessage.getDeserializedAdditionalData().setActivity(macroConstant);
        migratedMessage.getDeserializedAdditionalData().setBranchId(macroConstant);
        int childCount;
        if (sourceMessage.getStage() == MessageProcessingStage.INBOUND_EDI_XML) {
            childCount = 1;
        } else {
            childCount = Integer.valueOf(sourceMessage.getStage().getStageNumber());
        }
        migratedMessage.getDeserializedAdditionalData().setChildCount(childCount);
        migratedMessage.getDeserializedAdditionalData().setIflowTechnicalName(iflowTechnicalName);
    }

    private String getMacroConstantFor2ndStage(ProcessingType scenarioProcessingType) {
        List<ProcessingType> processingTypesWithoutKeyChain = Arrays.asList(
                ProcessingType.BEST_EFFORT,
                ProcessingType.ASYNC_SYNC_BRIDGE_EO,
                ProcessingType.ASYNC_SYNC_BRIDGE_EOIO,
                ProcessingType.SYNC_ASYNC_BRIDGE);
        if (processingTypesWithoutKeyChain.contains(scenarioProcessingType)) {
            return "${shouldBeMappedManually}";
        }
        return "${determineDuringFirstRun}";
    }

    /**
     * Does nothing for a null or empty map. Otherwise it looks up the source message's key; on a
     * hit it replaces the placeholder model step id and technical name with the mapped element's
     * values, and on a miss the placeholders stay.
     */
    private void enrichMigratedMessageWithIFlowElementIdByPiMessageInterfaceKeyIfPossible(
            Message migratedMessage,
            Message sourceMessage,
            Map<String, MigrateTestCasesRequest.IFlowElement> piMessageInterfaceKeyToIFlowElement) {
        if (MapUtils.isEmpty(piMessageInterfaceKeyToIFlowElement)) {
            return;
        }
        MigrateTestCasesRequest.IFlowElement iflowElement = piMessageInterfaceKeyToIFlowElement.get(buildPiMessageInterfaceKey(sourceMessage));
        if (iflowElement != null) {
            migratedMessage.getDeserializedAdditionalData().setModelStepId(iflowElement.getIflowElementId());
            migratedMessage.getDeserializedAdditionalData().setIflowTechnicalName(iflowElement.getIflowTechnicalName());
        }
    }

    /**
     * Builds one run-steps filter from every mapped flow element, not only those used by these
     * test cases. It writes the filter into each migrated test case's best-matching comparison
     * settings. If any test case has no such settings, the filter goes into the object's test
     * configuration, saved once after the loop.
     */
    private void overrideRunStepsSelectionFlag(
            IntegrationObject cpiIntegrationObject,
            List<TestCase> migratedTestCases,
            Map<String, MigrateTestCasesRequest.IFlowElement> piMessageInterfaceKeyToIFlowElement,
            boolean batchMode) {

        if (!cpiIntegrationObject.getObjectType().isCpiIFlowRelated()) {
            //run steps selection is overridden only for iflow related objects
            return;
        }

        // Elements with the skip id are dropped; for a CHAIN, the element after the scheduler's
        // request-reply is dropped too. Duplicate entries collapse in the set.
        Set<String> runStepsFilter = piMessageInterfaceKeyToIFlowElement.values().stream()
                .filter(iflowElement -> !STEP_ID_TO_SKIP_IN_STEPS_FILTER.equalsIgnoreCase(iflowElement.getIflowElementId()))
                .filter(iFlowElement -> {
                    if (cpiIntegrationObject.getObjectType() != IntegrationObjectType.CHAIN) {
                        return true;
                    }
                    String iflowElementIdAfterRequestReplyRelatedToScheduler = cpiIntegrationObject.getCpiIntegrationObjectData().getDeserializedAdditionalData().getIflowElementIdAfterRequestReplyRelatedToScheduler();
                    return !iFlowElement.getIflowElementId().equals(iflowElementIdAfterRequestReplyRelatedToScheduler);
                })
                .map(iflowElement -> {
                    if (cpiIntegrationObject.getObjectType() == IntegrationObjectType.CHAIN) {
                        // Chain entries take the form elementId||technicalName, e.g.
                        // "CallActivity_3||Flow_A"; other types use the bare element id.
                        return String.format("%s|%s|%s", iflowElement.getIflowElementId(), "", iflowElement.getIflowTechnicalName());
                    } else {
                        return iflowElement.getIflowElementId();
                    }
                })
                .collect(Collectors.toSet());

        boolean updateTestConfiguration = false;

        for (TestCase migratedTestCase : migratedTestCases) {
            // Settings are matched by message, partner, test case id and object id.
            ComparisonSettings comparisonSettings = sharedConfigService.getMostSuitableComparisonSettings(migratedTestCase.getMessage(), migratedTestCase.getPartner(),
                    migratedTestCase.getId(), migratedTestCase.getAgentObjectId(), batchMode);

            if (comparisonSettings != null) {
                ComparisonSettingsData comparisonSettingsData = comparisonSettings.getComparisonSettingsData();
                // Turns off the finishing-steps-only option and switches to an include list, so
                // only the filtered steps are compared.
                comparisonSettingsData.getDeserializedAdditionalData().setUseOnlyFinishingRunSteps(false);
                comparisonSettingsData.getDeserializedAdditionalData().setRunStepsSelectionStrategy(RunStepsSelectionStrategy.INCLUDE_RUN_STEPS);
                comparisonSettingsData.getDeserializedAdditionalData().setRunStepsFilter(runStepsFilter);
                comparisonSettingsData.serializeAdditionalData();

                comparisonSettingsDao.updateComparisonSettingsData(comparisonSettingsData, batchMode);
            } else {
                // One test case without matching settings is enough to trigger the object-level
                // update.
                updateTestConfiguration = true;
            }
        }

        if (updateTestConfiguration) {
            // Gets the same three values as the per-test-case settings, then saves them once for
            // the whole object.
            cpiIntegrationObject.getTestConfiguration().setUseOnlyFinishingRunSteps(false);
            cpiIntegrationObject.getTestConfiguration().setRunStepsSelectionStrategy(RunStepsSelectionStrategy.INCLUDE_RUN_STEPS);
            cpiIntegrationObject.getTestConfiguration().setRunStepsFilter(runStepsFilter);

            integrationObjectService.saveTestConfigurationAndUpdateIntegrationObjectIfNecessary(
                    cpiIntegrationObject,
                    cpiIntegrationObject.getTestConfiguration(),
                    batchMode
            );
        }
    }

    /**
     * Marks the test case as a PI-to-CPI migration, with no manually appended messages. The
     * description embeds name, agent and date through String.format, e.g. "Migrated from PI test
     * case of object Flow_A (agent: SYS1, changed at …)", where the date appears in Date.toString
     * form.
     */
    private SourceOfData createSourceOfDataForPiTestCaseMigration(String integrationObjectName, Date integrationObjectLastChangeDate, String agentSystemId) {
        return SourceOfData.builder()
                .hasManuallyAppendedMessages(false)
                .testCaseSourceDataType(TestCaseSourceDataType.PI_CPI_MIGRATION)
                .integrationObjectName(integrationObjectName)
                .lastChangeDate(integrationObjectLastChangeDate)
                .sourceOfDataFormattedDescription(
                        String.format(
                                "Migrated from PI test case of object %s (agent: %s, changed at %s)",
                                integrationObjectName,
                                agentSystemId,
                                integrationObjectLastChangeDate
                        )
                )
                .build();
    }
}

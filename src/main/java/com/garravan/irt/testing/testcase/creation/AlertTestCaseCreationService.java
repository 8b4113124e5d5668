/*
 * Creates regression test cases from a Cloud Integration alert in one transaction. createFromAlert
 * returns an empty list for alerts without CPI message metadata or a restart attachment id.
 * Otherwise it resolves the alert's agent, the latest tracked iFlow named in the alert and that
 * iFlow's integration object, failing with an ApplicationException when any of them is missing.
 * The restart attachment is parsed into an uploaded message, run through the MessageProcessor as
 * the inbound message of a new group and persisted. It is then handed to
 * CommonTestCaseCreationService, which builds test cases with a validation step against the same
 * iFlow.
 */
package com.garravan.irt.testing.testcase.creation;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.AlertTestCaseCreationServiceFacade;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.PropertyType;
import com.garravan.irt.common.model.RunStepProperty;
import com.garravan.irt.common.model.SourceOfData;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.UserShortInfo;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.TestCaseType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.supporttool.CpiAlertMetadata;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.service.IntegrationObjectSearchService;
import com.garravan.irt.testing.testcase.creation.dto.CpiIFlowUploadedMessageDto;
import com.garravan.irt.testing.testcase.creation.dto.TestCaseCreationRequest;
import com.garravan.irt.testing.utils.ByteArray;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Turns the failed message of a Cloud Integration alert into a test case of the alerted iFlow, for
 * a ticket opened from the alert: the body and headers saved in the alert's restart (IRTSAVE)
 * attachment become the inbound message, as if the user had uploaded them for that iFlow.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class AlertTestCaseCreationService implements AlertTestCaseCreationServiceFacade {

    // Entries of the restart attachment that are not message headers; Camel and SAP_ headers
    // belong to the failed run and are set anew when the test message is sent.
    private static final Set<String> NOT_HEADER_KEYS = Set.of("body", "functionName", "scriptFile", "scriptFileType");

    private final AgentDao agentDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final TrackedObjectDao trackedObjectDao;
    private final IntegrationObjectSearchService integrationObjectSearchService;
    /**
     * Used twice: first to turn the uploaded message into a Message, then to persist the prepared
     * message group.
     */
    private final MessageProcessor messageProcessor;
    private final CommonTestCaseCreationService commonTestCaseCreationService;

    /**
     * Alerts without a saved message (metric, artifact alerts, messages without IRTSAVE) give no
     * test case, so a ticket opened from several alerts still gets those of the others.
     */
    @Override
    @Transactional
    public List<TestCase> createFromAlert(Alert alert, Ticket ticket, String organizationId) {
        log.debug("#createFromAlert: alert={}, ticket={}, organizationId={}", alert.getId(), ticket.getTechnicalTicketId(), organizationId);
        // The pattern variable alertMetadata stays in scope after this check because the branch
        // returns; all three conditions must hold to go on.
        if (!(alert.getConcreteAlertMetadata() instanceof CpiAlertMetadata alertMetadata)
            || alertMetadata.getMessageMetadata() == null
            || alertMetadata.getMessageMetadata().getRestartPayloadAttachmentId() == null) {
            log.info("Alert {} ({}) has no saved message, so no test case is created from it for ticket {}",
                alert.getId(), alert.getType(), ticket.getTechnicalTicketId()
            );
            // Unlike this case, the failures below throw an ApplicationException instead of
            // returning an empty list.
            return List.of();
        }
        // Passed unchanged to every DAO and search call in this flow and to the test case creation
        // request.
        boolean batchMode = false;
        // The alert's system comes from its additional data and is looked up within the
        // organization.
        Agent agent = agentDao.getByIdAndOrganizationId(alert.getDeserializedAdditionalData().getAgentId(), organizationId, batchMode);
        if (agent == null) {
            throw new ApplicationException(String.format("System of alert %s was not found", alert.getId()));
        }
        String integrationFlowName = alertMetadata.getScenarioMetadata() != null
            ? alertMetadata.getScenarioMetadata().getIntegrationFlowName()
            : null;
        // Covers both missing scenario metadata and a blank iFlow name.
        if (StringUtils.isBlank(integrationFlowName)) {
            throw new ApplicationException(String.format("Alert %s names no integration flow to create a test case for", alert.getId()));
        }
        // Exactly one latest, non-deleted tracked iFlow with this name must exist; its group id
        // then finds the integration object.
        TrackedObject trackedIFlow = findLatestTrackedIFlow(agent, integrationFlowName, organizationId, batchMode);
        // Requested with object data and recording configuration; the latter supplies the message
        // and partner expressions passed to the message processor.
        IntegrationObject agentObject = findIFlowIntegrationObject(agent, trackedIFlow, organizationId, batchMode);
        agentObject.setAgent(agent);

        BlobStoreEntry restartAttachment = blobStoreEntryDao.getByIdAndOrganizationId(
            alertMetadata.getMessageMetadata().getRestartPayloadAttachmentId(), organizationId, batchMode
        );
        // The attachment id is known from the metadata, so a missing entry is an error rather than
        // an alert without a message.
        if (restartAttachment == null) {
            throw new ApplicationException(String.format("The 'IRTSAVE' attachment of alert %s was not found", alert.getId()));
        }
        CpiIFlowUploadedMessageDto uploadedMessage = buildUploadedMessage(alert, restartAttachment);

        // A fresh group id serves both as the key of the message group and as the group passed to
        // the message processor for the inbound message.
        String messageGroupId = UUID.randomUUID().toString();
        IntegrationObject.RecordingConfiguration recordingConfiguration = agentObject.getRecordingConfiguration();
        Message inboundMessage;
        try {
            // The ticket's creator acts as the user; without a recording configuration both
            // expressions are null.
            inboundMessage = messageProcessor.processInboundMessage(
                agent,
                uploadedMessage,
                messageGroupId,
                false,
                agentObject,
                trackedIFlow,
                new UserShortInfo(ticket.getCreatedBy(), organizationId),
                recordingConfiguration != null ? recordingConfiguration.getMessageExpression() : null,
                recordingConfiguration != null ? recordingConfiguration.getPartnerExpression() : null,
                null
            );
        } catch (IOException ex) {
            // A read failure of the uploaded message is wrapped with the alert id, keeping the
            // cause.
            throw new ApplicationException(String.format("Message of alert %s cannot be read: %s", alert.getId(), ex.getMessage()), ex);
        }
        // A single group holding just the inbound message and an empty second map, the shape both
        // persistPreparedMessages and the test case request take.
        Map<String, Pair<List<Message>, Map<String, List<Message>>>> messageGroups = new LinkedHashMap<>();
        messageGroups.put(messageGroupId, Pair.of(List.of(inboundMessage), new LinkedHashMap<>()));
        // Persisted before test case creation, which is given the same group map.
        messageProcessor.persistPreparedMessages(messageGroups);

        // The test object is the alerted iFlow itself, the title is the ticket id followed by ":
        // alert of " and the iFlow name, the landscape comes from the ticket, and the source of
        // data dates its creation at the alert time.
        Map<String, TestCase> testCases = commonTestCaseCreationService.createTestCasesWithValidationStep(
            TestCaseCreationRequest.builder()
                .filteredGroupedMessagesForTestcaseCreation(messageGroups)
                .agentObjectId(agentObject.getId())
                .hasConfidentialData(agent.isHasConfidentialData())
                .testObjectIds(List.of(agentObject.getId()))
                .agent(agent)
                .creatorUserName(ticket.getCreatedBy())
                .testcaseTitle(String.format("%s: alert of %s", ticket.getTechnicalTicketId(), integrationFlowName))
                .testcaseType(TestCaseType.REGRESSION)
                .groupId(UUID.randomUUID().toString())
                .migratedFromProToCpi(false)
                .landscapeId(ticket.getMainLandscapeId())
                .sourceOfData(SourceOfData.builder()
                    .integrationObjectName(integrationFlowName)
                    .sourceOfDataFormattedDescription(String.format("Alert %s of ticket %s", alert.getId(), ticket.getTechnicalTicketId()))
                    .hasManuallyAppendedMessages(false)
                    .creationDate(alert.getAlertTime())
                    .lastChangeDate(new Date())
                    .build())
                .batchMode(batchMode)
                .build()
        );
        // The count can be zero or more; the map's values are copied into a new list in the map's
        // iteration order.
        log.info("{} test cases were created from alert {} for ticket {}", testCases.size(), alert.getId(), ticket.getTechnicalTicketId());
        return new ArrayList<>(testCases.values());
    }

    private TrackedObject findLatestTrackedIFlow(Agent agent, String integrationFlowName, String organizationId, boolean batchMode) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setObjectTypes(List.of(TrackedObjectType.CPI_IFLOW));
        // Only latest versions are searched, so older versions of the same iFlow don't count
        // towards the single expected match.
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);
        trackedObjectSearchCriteria.setObjectNames(List.of(integrationFlowName));
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        // Zero and more than one both fail; the message reports the count found.
        if (trackedObjects.size() != 1) {
            throw new ApplicationException(String.format(
                "Found %d latest not deleted iFlows with name %s on system %s, but exactly 1 was expected",
                trackedObjects.size(), integrationFlowName, agent.getSystemId()
            ));
        }
        return trackedObjects.get(0);
    }

    private IntegrationObject findIFlowIntegrationObject(Agent agent, TrackedObject trackedIFlow, String organizationId, boolean batchMode) {
        // The iFlow is found through the tracked object's group id rather than its name, so the
        // match is tied to the tracked iFlow chosen above.
        IntegrationObject integrationObject = integrationObjectSearchService.getSingleObjectByCriteria(
            IntegrationObjectSearchCriteria.builder(organizationId)
                .agentId(agent.getId())
                .objectType(IntegrationObjectType.IFLOW)
                .trackedObjectGroupIds(List.of(trackedIFlow.getGroupId()))
                .deleted(false)
                .initObjectData(true)
                .initRecordingConfiguration(true)
                .build(),
            false,
            batchMode
        );
        if (integrationObject == null) {
            throw new ApplicationException(String.format(
                "iFlow %s of system %s is not among the integration objects for testing", trackedIFlow.getName(), agent.getSystemId()
            ));
        }
        return integrationObject;
    }

    /**
     * The restart attachment is a flat JSON map: "body" holds the message body in Base64, the
     * other keys are the saved headers, which go into the message as its traced headers.
     */
    private CpiIFlowUploadedMessageDto buildUploadedMessage(Alert alert, BlobStoreEntry restartAttachment) {
        Map<String, String> savedMessage;
        try {
            // Jackson reads the payload as a map of strings in attachment order; input it cannot
            // read that way, such as nested objects, is reported as not a saved message.
            savedMessage = new ObjectMapper().readValue(restartAttachment.getDecompressedPayload(), new TypeReference<>() {
            });
        } catch (IOException ex) {
            throw new ApplicationException(String.format("The 'IRTSAVE' attachment of alert %s is not a saved message", alert.getId()), ex);
        }
        // Without a body there is nothing to send, so a map holding only headers is rejected.
        if (savedMessage.get("body") == null) {
            throw new ApplicationException(String.format("The 'IRTSAVE' attachment of alert %s holds no message body", alert.getId()));
        }
        List<RunStepProperty> headers = new ArrayList<>();
        savedMessage.forEach((name, value) -> {
            // E.g. CamelHttpUri, SAP_MessageProcessingLogID and body are skipped, while a key such
            // as orderId becomes a header; names are matched case-sensitively.
            if (NOT_HEADER_KEYS.contains(name) || name.startsWith("Camel") || name.startsWith("SAP_")) {
                return;
            }
            RunStepProperty header = new RunStepProperty();
            // Typed as a trace message header so the serialized list below reads as the message's
            // traced headers.
            header.setPropertyType(PropertyType.TRACE_MESSAGE_HEADER);
            header.setName(name);
            header.setValue(value);
            headers.add(header);
        });

        // The payload is titled alert-<alert id> and the headers alert-<alert id>-headers.
        String payloadFilename = String.format("alert-%s", alert.getId());
        ByteArray payload = new ByteArray();
        payload.setTitle(payloadFilename);
        // The basic Base64 decoder throws IllegalArgumentException on characters outside its
        // alphabet, line breaks included, and this method doesn't catch it.
        payload.setBytes(Base64.getDecoder().decode(savedMessage.get("body")));
        ByteArray dynamicConfiguration = new ByteArray();
        dynamicConfiguration.setTitle(payloadFilename + "-headers");
        // The headers travel as the uploaded message's dynamic configuration, serialized by
        // Message.AdditionalData and encoded as UTF-8.
        dynamicConfiguration.setBytes(Message.AdditionalData.serializeTraceMessageProperties(headers).getBytes(StandardCharsets.UTF_8));

        CpiIFlowUploadedMessageDto uploadedMessage = new CpiIFlowUploadedMessageDto();
        uploadedMessage.setPayload(payload);
        uploadedMessage.setPayloadFilename(payloadFilename);
        // Instant.toString gives ISO-8601 text in UTC; without an alert time the processing date
        // is null.
        uploadedMessage.setProcessingDate(alert.getAlertTime() != null ? alert.getAlertTime().toInstant().toString() : null);
        uploadedMessage.setDynamicConfiguration(dynamicConfiguration);
        return uploadedMessage;
    }
}

/*
 * Converts a traced step of an integration flow into a Message of object type IFLOW and stores it
 * through ReceivedMessagePersistenceService. toMessage copies the message fields and the step
 * details into the additional data: indexes, branch, run and log ids, and trace properties. It
 * serializes that data last. handleMessage then stores the message as a test run result or a
 * recorded message according to its type. Any exception, including a JSON error raised in
 * toMessage, is logged and returned as a failed result.
 */
package com.garravan.irt.testing.messagehandler;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.testing.messagehandler.dto.CpiReceivedMessage;
import com.garravan.irt.testing.messagehandler.dto.HandleMessageResult;
import com.garravan.irt.testing.messagehandler.dto.ReceivedMessageType;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;

/**
 * Stores a traced step of a Cloud Integration message: as a recorded message of its recording
 * request, or as the result of its test run. The id of what was stored, and whether the result was
 * expected, are written back to the received message.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CpiMessageHandler {

    /**
     * Shared by all calls and used only to write the trace message properties as JSON. A Jackson
     * mapper can be reused across threads once it is configured.
     */
    private static final ObjectMapper JSON_MAPPER = new ObjectMapper();

    private final ReceivedMessagePersistenceService receivedMessagePersistenceService;

    public HandleMessageResult handleMessage(CpiReceivedMessage cpiReceivedMessage, String organizationId) {
        try {
            Message message = toMessage(cpiReceivedMessage, organizationId);
            if (ReceivedMessageType.TESTING_RESULT.equals(cpiReceivedMessage.getType())) {
                // The receiver hash is built from the additional data filled in toMessage. The
                // payload is passed as not compressed, and no run duration is given.
                TestRunResult testRunResult = receivedMessagePersistenceService.storeTestRunResult(
                    cpiReceivedMessage.getTestRunId(),
                    cpiReceivedMessage.getInboundMessageId(),
                    message,
                    Message.buildHashFromAdditionalData(message.getDeserializedAdditionalData()),
                    cpiReceivedMessage.getPayload(),
                    false,
                    null
                );
                cpiReceivedMessage.setIrtInsertedEntityId(testRunResult.getId());
                cpiReceivedMessage.setUnexpectedTestRunResult(testRunResult.getExpectedMessageId() == null);
                // Nothing is returned for a test result, because it is stored as a TestRunResult
                // and not as a Message.
                return HandleMessageResult.successful(null);
            }
            // The payload is passed as uncompressed, so the persistence service compresses it and
            // may detect its message type from the raw bytes.
            Message createdMessage = receivedMessagePersistenceService.storeRecordedMessage(message, cpiReceivedMessage.getPayload(), false);
            cpiReceivedMessage.setIrtInsertedEntityId(createdMessage.getId());
            return HandleMessageResult.successful(createdMessage);
        } catch (Exception ex) {
            // Any exception is logged with the external id and turned into a failed result
            // carrying its message, so callers get no exception from this method.
            log.error("Couldn't handle CPI message {}: {}", cpiReceivedMessage.getExternalId(), ex.getMessage(), ex);
            return HandleMessageResult.failed(ExceptionUtils.getMessage(ex));
        }
    }

    /**
     * Every field is set on a fresh Message. The additional data object is changed in place and
     * serialized once at the end.
     */
    private Message toMessage(CpiReceivedMessage cpiReceivedMessage, String organizationId) throws JsonProcessingException {
        Message message = new Message();
        message.setOrganizationId(organizationId);
        message.setRecordingRequestId(cpiReceivedMessage.getRecordingRequestId());
        message.setGroupId(cpiReceivedMessage.getGroupId());
        message.setOutboundGroupId(cpiReceivedMessage.getOutboundGroupId());
        message.setDirection(cpiReceivedMessage.getDirection());
        message.setObjectType(IntegrationObjectType.IFLOW);
        message.setStage(cpiReceivedMessage.getStage());
        message.setOrderNumber(cpiReceivedMessage.getOrderNum());
        // The step name serves both as the title and, below, as the step name in the additional
        // data.
        message.setTitle(cpiReceivedMessage.getStepName());
        message.setExternalId(cpiReceivedMessage.getExternalId());
        message.setRemoteProcessingDate(cpiReceivedMessage.getRemoteProcessingDate());
        message.setMplAttachment(cpiReceivedMessage.isMplAttachment());

        Message.AdditionalData additionalData = message.getDeserializedAdditionalData();
        additionalData.setSourceSystemPlatform(Platform.CPI);
        additionalData.setIflowTechnicalName(cpiReceivedMessage.getIflowTechnicalName());
        additionalData.setModelStepId(cpiReceivedMessage.getModelStepId());
        additionalData.setStepName(cpiReceivedMessage.getStepName());
        additionalData.setActivity(cpiReceivedMessage.getActivity());
        additionalData.setBranchId(cpiReceivedMessage.getBranchId());
        additionalData.setChildCount(cpiReceivedMessage.getChildCount());
        additionalData.setSplitIndex(cpiReceivedMessage.getSplitIndex());
        additionalData.setMulticastIndex(cpiReceivedMessage.getMulticastIndex());
        additionalData.setGarravanSplitIndex(cpiReceivedMessage.getGarravanSplitIndex());
        additionalData.setGarravanMulticastIndex(cpiReceivedMessage.getGarravanMulticastIndex());
        additionalData.setSapApplicationId(cpiReceivedMessage.getSapApplicationId());
        additionalData.setMessageProcessingLogId(cpiReceivedMessage.getMessageProcessingLogId());
        additionalData.setRunId(cpiReceivedMessage.getRunId());
        additionalData.setRelatesToFirstMpl(cpiReceivedMessage.isRelatesToFirstMpl());
        additionalData.setGroupCanHaveMplAttachments(cpiReceivedMessage.isGroupCanHaveMplAttachments());
        // A null or empty list leaves the serialized trace properties unset instead of writing an
        // empty JSON array.
        if (CollectionUtils.isNotEmpty(cpiReceivedMessage.getTraceMessageProperties())) {
            additionalData.setSerializedTraceMessageProperties(JSON_MAPPER.writeValueAsString(cpiReceivedMessage.getTraceMessageProperties()));
        }
        // Must come after every additional data setter, or the stored string would miss the values
        // set above.
        message.serializeAdditionalData();
        return message;
    }
}

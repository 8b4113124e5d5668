/*
 * Converts a message polled from a PI/PO system into a Message marked with the PRO platform and
 * stores it through ReceivedMessagePersistenceService. Test results are stored with a hash of
 * sender, interface and receiver, plus the message's compression flag and run duration. A recorded
 * message can be held back unstored and stored later by persistRecordedMessage, which needs the
 * same received message for its payload. No ids are written back onto the received message.
 */
package com.garravan.irt.testing.messagehandler;

import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.testing.messagehandler.dto.HandleMessageResult;
import com.garravan.irt.testing.messagehandler.dto.ProReceivedMessage;
import com.garravan.irt.testing.messagehandler.dto.ReceivedMessage;
import com.garravan.irt.testing.messagehandler.dto.ReceivedMessageType;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;

/**
 * Stores a message polled from a PI/PO system: as a recorded message of its recording request, or
 * as the result of its test run. PI results are matched by sender, interface and receiver.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ProMessageHandler {

    private final ReceivedMessagePersistenceService receivedMessagePersistenceService;

    /**
     * Passes true, so recorded messages are stored at once.
     */
    public HandleMessageResult handleMessage(ProReceivedMessage proReceivedMessage, String organizationId) {
        return handleMessage(proReceivedMessage, organizationId, true);
    }

    /**
     * Test run results are always stored at once. A recorded message is stored only when
     * persistRecordedMessage is true; otherwise it is returned unstored, so that a polled message
     * group can be checked against the filters of its recording request first (see PolledMessage).
     */
    public HandleMessageResult handleMessage(ProReceivedMessage proReceivedMessage, String organizationId, boolean persistRecordedMessage) {
        try {
            Message message = toMessage(proReceivedMessage, organizationId);
            if (ReceivedMessageType.TESTING_RESULT.equals(proReceivedMessage.getType())) {
                // The compression flag and run duration come from the received message, so a
                // compressed PI payload is stored as it is and not compressed again.
                TestRunResult testRunResult = receivedMessagePersistenceService.storeTestRunResult(
                    proReceivedMessage.getTestRunId(),
                    proReceivedMessage.getInboundMessageId(),
                    message,
                    Message.buildHashForPro(proReceivedMessage.getFrom(), proReceivedMessage.getInterfaceInfo(), proReceivedMessage.getTo()),
                    proReceivedMessage.getPayload(),
                    proReceivedMessage.isNeedToDecompressPayload(),
                    proReceivedMessage.getRunDuration()
                );
                log.debug("PI message {} is stored as test run result {}", proReceivedMessage.getMessageId(), testRunResult.getId());
                return HandleMessageResult.successful(null);
            }
            // The returned message has no id yet. storeRecordedMessage assigns one when the
            // message is stored later.
            if (!persistRecordedMessage) {
                return HandleMessageResult.notPersisted(message);
            }
            return HandleMessageResult.successful(
                receivedMessagePersistenceService.storeRecordedMessage(message, proReceivedMessage.getPayload(), proReceivedMessage.isNeedToDecompressPayload())
            );
        } catch (Exception ex) {
            // The PI message id is logged, since the external id may be absent.
            log.error("Couldn't handle PI message {}: {}", proReceivedMessage.getMessageId(), ex.getMessage(), ex);
            return HandleMessageResult.failed(ExceptionUtils.getMessage(ex));
        }
    }

    /**
     * Stores a message returned unstored by handleMessage, with the payload of the received
     * message it was made from.
     */
    public void persistRecordedMessage(Message createdMessage, ReceivedMessage receivedMessage) {
        // The cast throws ClassCastException for any other kind of received message. Unlike in
        // handleMessage, it is not caught here.
        ProReceivedMessage proReceivedMessage = (ProReceivedMessage) receivedMessage;
        // Returns nothing and lets persistence errors reach the caller.
        receivedMessagePersistenceService.storeRecordedMessage(createdMessage, proReceivedMessage.getPayload(), proReceivedMessage.isNeedToDecompressPayload());
    }

    /**
     * No id, creation date or payload is set here; those are added when the message is stored.
     */
    private Message toMessage(ProReceivedMessage proReceivedMessage, String organizationId) {
        Message message = new Message();
        message.setOrganizationId(organizationId);
        message.setRecordingRequestId(proReceivedMessage.getRecordingRequestId());
        message.setGroupId(proReceivedMessage.getGroupId());
        message.setOutboundGroupId(proReceivedMessage.getOutboundGroupId());
        message.setDirection(proReceivedMessage.getDirection());
        // The object type is taken from the received message instead of being fixed.
        message.setObjectType(proReceivedMessage.getObjectType());
        message.setStage(proReceivedMessage.getStage());
        message.setProcessingType(proReceivedMessage.getProcessingType());
        message.setOrderNumber(proReceivedMessage.getOrderNum());
        message.setTitle(proReceivedMessage.getCaption());
        // A null external id falls back to the PI message id. For example, a message with only
        // message id m1 is stored with external id m1.
        message.setExternalId(proReceivedMessage.getExternalId() != null ? proReceivedMessage.getExternalId() : proReceivedMessage.getMessageId());
        message.setRemoteProcessingDate(proReceivedMessage.getRemoteProcessingDate());

        Message.AdditionalData additionalData = message.getDeserializedAdditionalData();
        additionalData.setSourceSystemPlatform(Platform.PRO);
        additionalData.setFrom(proReceivedMessage.getFrom());
        additionalData.setTo(proReceivedMessage.getTo());
        additionalData.setInterfaceInfo(proReceivedMessage.getInterfaceInfo());
        additionalData.setOperationMapping(proReceivedMessage.getOperationMapping());
        // The dynamic configuration arrives already serialized and is kept as it is.
        additionalData.setSerializedDynamicConfiguration(proReceivedMessage.getDynamicConfiguration());
        // Serialized last, so every additional data field set above is in the stored string.
        message.serializeAdditionalData();
        return message;
    }
}

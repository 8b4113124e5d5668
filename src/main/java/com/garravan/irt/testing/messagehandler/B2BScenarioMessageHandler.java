/*
 * Turns a B2B scenario message from Cloud Integration into a Message of object type B2B_SCENARIO
 * and hands it to ReceivedMessagePersistenceService. The message fields and the scenario object
 * data are filled in first, and the additional data is serialized before anything is stored. The
 * message is then stored as a test run result or as a recorded message, depending on its type. The
 * id of the stored entity is written back onto the incoming message. Any exception is logged and
 * returned as a failed result instead of being thrown.
 */
package com.garravan.irt.testing.messagehandler;

import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.testing.messagehandler.dto.B2BScenarioMessage;
import com.garravan.irt.testing.messagehandler.dto.HandleMessageResult;
import com.garravan.irt.testing.messagehandler.dto.ReceivedMessageType;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;

/**
 * Stores a payload of a B2B interchange as a recorded message or as a test run result; message
 * and partner come from the B2B scenario.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class B2BScenarioMessageHandler {

    private final ReceivedMessagePersistenceService receivedMessagePersistenceService;

    public HandleMessageResult handleMessage(B2BScenarioMessage b2BScenarioMessage, String organizationId) {
        try {
            Message message = new Message();
            message.setOrganizationId(organizationId);
            message.setRecordingRequestId(b2BScenarioMessage.getRecordingRequestId());
            message.setGroupId(b2BScenarioMessage.getGroupId());
            message.setOutboundGroupId(b2BScenarioMessage.getOutboundGroupId());
            message.setDirection(b2BScenarioMessage.getDirection());
            message.setObjectType(IntegrationObjectType.B2B_SCENARIO);
            message.setOrderNumber(b2BScenarioMessage.getOrderNum());
            message.setExternalId(b2BScenarioMessage.getExternalId());
            message.setRemoteProcessingDate(b2BScenarioMessage.getRemoteProcessingDate());
            // Set before the object data is applied and before serializeAdditionalData, so the
            // platform ends up in the serialized additional data.
            message.getDeserializedAdditionalData().setSourceSystemPlatform(Platform.CPI);
            Message.initMessageAndPartnerByB2BScenarioObjectData(message, b2BScenarioMessage.getB2BScenarioObjectData());
            message.serializeAdditionalData();

            // A testing result fills a waiting result of its test run. Any other type is kept as a
            // recording, and the stored message is returned.
            if (ReceivedMessageType.TESTING_RESULT.equals(b2BScenarioMessage.getType())) {
                // The hash is built here from the whole message. It is compared with the receiver
                // hash of the waiting results by plain equality, so both must be built the same
                // way to match.
                TestRunResult testRunResult = receivedMessagePersistenceService.storeTestRunResult(
                    b2BScenarioMessage.getTestRunId(),
                    b2BScenarioMessage.getInboundMessageId(),
                    message,
                    Message.buildHash(message),
                    b2BScenarioMessage.getPayload(),
                    false,
                    null
                );
                b2BScenarioMessage.setIrtInsertedEntityId(testRunResult.getId());
                // A result that matched no NOT_RECEIVED result is stored without an expected
                // message, so a null expected message id marks it as unexpected.
                b2BScenarioMessage.setUnexpectedTestRunResult(testRunResult.getExpectedMessageId() == null);
                return HandleMessageResult.successful(null);
            }
            Message createdMessage = receivedMessagePersistenceService.storeRecordedMessage(message, b2BScenarioMessage.getPayload(), false);
            b2BScenarioMessage.setIrtInsertedEntityId(createdMessage.getId());
            return HandleMessageResult.successful(createdMessage);
        } catch (Exception ex) {
            log.error("Couldn't handle B2B message {}: {}", b2BScenarioMessage.getExternalId(), ex.getMessage(), ex);
            return HandleMessageResult.failed(ExceptionUtils.getMessage(ex));
        }
    }
}

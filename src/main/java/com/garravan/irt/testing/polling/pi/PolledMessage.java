/*
 * Handles one polled batch of messages for a single integration object in the context of a chosen
 * recording request, then decides whether the batch matches that request's filters and persists
 * it. The constructor flattens the results of every entry request into messagePollingResults,
 * which holds the same result objects as the entry lists, so status and result changes show
 * through both. tryToHandleMessagesInContextOfSpecifiedRecordingRequestWithoutPersistence must run
 * first, because persistHandledMessages, parseMessageAndPartnerValues and belongsTo throw
 * IllegalStateException until it has. It can be re-run for another recording request, since it
 * clears earlier results and re-stamps ownership before handling.
 */
package com.garravan.irt.testing.polling.pi;

import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.testing.messagehandler.dto.HandleMessageResult;
import com.garravan.irt.testing.messagehandler.dto.ProReceivedMessage;
import com.garravan.irt.testing.messagehandler.dto.ReceivedMessage;
import com.garravan.irt.testing.messagehandler.dto.ReceivedMessageType;
import com.garravan.irt.testing.polling.model.IntegrationObjectPollingRequest;
import com.garravan.irt.testing.polling.model.MessageEntryPollingRequest;
import com.garravan.irt.testing.polling.model.MessagePollingResult;
import com.garravan.irt.testing.polling.model.MessagePollingStatus;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

@Slf4j
public class PolledMessage {

    @Getter
    private final IntegrationObjectPollingRequest integrationObjectPollingRequest;

    @Getter
    private final List<MessageEntryPollingRequest> messageEntryPollingRequestList;

    /**
     * Flat view built once in the constructor; results added to the entry lists later are not
     * included here.
     */
    @Getter
    private final List<MessagePollingResult> messagePollingResults = new ArrayList<>();

    /**
     * Set to true by the handling method and never reset, so once any handling pass has run, the
     * later steps are allowed.
     */
    @Getter
    private boolean messagesAreHandled = false;

    /**
     * Holds the value from the last parseMessageAndPartnerValues call; it is null before that call
     * or when no message supplied a value.
     */
    @Getter
    private String parsedMessageValue;

    @Getter
    private String parsedPartnerValue;


    public PolledMessage(
        IntegrationObjectPollingRequest integrationObjectPollingRequest,
        List<MessageEntryPollingRequest> messageEntryPollingRequestList
    ) {
        this.integrationObjectPollingRequest = integrationObjectPollingRequest;
        this.messageEntryPollingRequestList = messageEntryPollingRequestList;

        for (MessageEntryPollingRequest messageEntryPollingRequest : messageEntryPollingRequestList) {
            messagePollingResults.addAll(messageEntryPollingRequest.getMessagePollingResults());
        }
    }

    /**
     * Nulls every result so that persistence and value parsing skip any message the next handling
     * pass leaves unhandled.
     */
    public void clearHandleMessageResults() {
        for (MessagePollingResult messagePollingResult : messagePollingResults) {
            messagePollingResult.setHandleMessageResult(null);
        }
    }

    /**
     * Tries to handle message for a specified recording request. If handling
     * is failed, then just sets status failed and additional message.
     *
     * @param recordingRequest      for which message handling is performed
     * @param handleMessageFunction method used for message handling
     */
    public void tryToHandleMessagesInContextOfSpecifiedRecordingRequestWithoutPersistence(
        RecordingRequest recordingRequest,
        HandleMessageFunction handleMessageFunction
    ) {
        log.debug("trying to handle messages in context of recording request {}", recordingRequest.getId());

        // Clearing first keeps results from a previously tried recording request from surviving
        // for messages this pass skips.
        clearHandleMessageResults();

        // Runs before handling so the handler receives messages already stamped with this
        // request's id and type.
        switchOwnerRecordingRequest(recordingRequest);

        for (MessagePollingResult messagePollingResult : messagePollingResults) {
            // Only DOWNLOADED results are handled; a result marked FAILED in an earlier pass stays
            // skipped for every later request.
            if (!messagePollingResult.getStatus().equals(MessagePollingStatus.DOWNLOADED)) {
                continue;
            }

            // Sync service response (third stage) messages are skipped unless the request's
            // recording configuration enables them, so their handle result stays null.
            if (!recordingRequest.getDeserializedAdditionalData().getUsedRecordingConfiguration().isRecord3rdStageMessage()
                && messagePollingResult.getProReceivedMessage().getStage().equals(MessageProcessingStage.SYNC_SERVICE_RESPONSE)) {
                continue;
            }

            try {
                // batchMode is passed as false here.
                messagePollingResult.setHandleMessageResult(
                    handleMessageFunction.handleMessage(messagePollingResult.getProReceivedMessage(), recordingRequest.getOrganizationId(), false)
                );
            } catch (Exception ex) {
                // A failure marks only this result FAILED with the exception message and the loop
                // continues with the rest.
                log.error("Error: ", ex);
                messagePollingResult.setStatus(MessagePollingStatus.FAILED);
                messagePollingResult.setAdditionalMessage(ExceptionUtils.getMessage(ex));
            }
        }

        // Set even when every message failed or was skipped.
        this.messagesAreHandled = true;
    }

    public void persistHandledMessages(
        PersistMessageFunction persistMessageFunction,
        PostHandleMessageResultFunction postHandleMessageResultFunction
    ) {
        if (!this.messagesAreHandled) {
            throw new IllegalStateException("Messages handling wasn't executed, it's not possible to process persistence.");
        }

        // Walks the entry lists instead of the flat list; both hold the same result objects.
        for (MessageEntryPollingRequest messageEntryPollingRequest : this.messageEntryPollingRequestList) {
            for (MessagePollingResult messagePollingResult : messageEntryPollingRequest.getMessagePollingResults()) {
                // A null result means the message was skipped or failed in the last handling pass.
                if (messagePollingResult.getHandleMessageResult() == null) {
                    continue;
                }

                // Results already persisted in the database are not written again.
                if (!messagePollingResult.getHandleMessageResult().isPersistedInDb()) {
                    try {
                        persistMessageFunction.persistRecordedMessage(
                            messagePollingResult.getHandleMessageResult().getCreatedMessage(),
                            messagePollingResult.getProReceivedMessage()
                        );

                        // The post-handling callback runs only after persistence succeeds; if
                        // either call throws, the result is marked FAILED but keeps its handle
                        // result.
                        postHandleMessageResultFunction.handleMessageResult(messagePollingResult.getHandleMessageResult(), messagePollingResult);
                    } catch (Exception ex) {
                        log.error("Error: ", ex);
                        messagePollingResult.setStatus(MessagePollingStatus.FAILED);
                        messagePollingResult.setAdditionalMessage(ExceptionUtils.getMessage(ex));
                    }
                }
            }
        }
    }

    public void parseMessageAndPartnerValues(IntegrationObject.RecordingConfiguration usedRecordingConfiguration) {
        if (!this.messagesAreHandled) {
            throw new IllegalStateException("Messages handling wasn't executed, it's not possible to process persistence.");
        }

        // Reset so values parsed for a previous recording request cannot leak into this one.
        this.parsedMessageValue = null;
        this.parsedPartnerValue = null;

        Direction messageExpressionDirection = usedRecordingConfiguration.messageExpressionDirection();
        Direction partnerExpressionDirection = usedRecordingConfiguration.partnerExpressionDirection();

        // Scans messages in order, and each message whose direction matches overwrites the value,
        // even with a blank one. The loop stops once both are non-blank. Example: message A
        // (message direction, value "X") and then B (partner direction, value "P") give "X"/"P"
        // and stop after B.
        for (MessagePollingResult messagePollingResult : this.messagePollingResults) {
            HandleMessageResult handleMessageResult = messagePollingResult.getHandleMessageResult();
            if (handleMessageResult == null || handleMessageResult.getCreatedMessage() == null) {
                continue;
            }

            if (messageExpressionDirection.equals(handleMessageResult.getCreatedMessage().getDirection())) {
                this.parsedMessageValue = handleMessageResult.getCreatedMessage().getDeserializedAdditionalData().getMessage();
            }

            if (partnerExpressionDirection.equals(handleMessageResult.getCreatedMessage().getDirection())) {
                this.parsedPartnerValue = handleMessageResult.getCreatedMessage().getDeserializedAdditionalData().getPartner();
            }

            if (StringUtils.isNotBlank(this.parsedMessageValue) && StringUtils.isNotBlank(this.parsedPartnerValue)) {
                break;
            }
        }

        // need to apply final values for entire set of messages
        for (MessagePollingResult messagePollingResult : this.messagePollingResults) {
            HandleMessageResult handleMessageResult = messagePollingResult.getHandleMessageResult();
            if (handleMessageResult == null || handleMessageResult.getCreatedMessage() == null) {
                continue;
            }

            // Every created message gets the same final values, including null when nothing
            // matched.
            handleMessageResult.getCreatedMessage().getDeserializedAdditionalData().setMessage(this.parsedMessageValue);
            handleMessageResult.getCreatedMessage().getDeserializedAdditionalData().setPartner(this.parsedPartnerValue);
        }
    }

    /**
     * Besides answering, this rewrites the message and partner values of every created message
     * through parseMessageAndPartnerValues.
     */
    public boolean belongsTo(RecordingRequest recordingRequest) {
        if (!this.messagesAreHandled) {
            throw new IllegalStateException("Messages handling wasn't executed, it's not possible to process persistence.");
        }

        IntegrationObject.RecordingConfiguration usedRecordingConfiguration = recordingRequest.getDeserializedAdditionalData().getUsedRecordingConfiguration();
        this.parseMessageAndPartnerValues(usedRecordingConfiguration);

        // An empty or null filter matches anything; otherwise the parsed value must be non-blank
        // and listed. For example, with filter ["A"], a parsed "A" matches, while a parsed null
        // fails and makes the whole method return false. The && binds before the ||.
        boolean messageMatches = CollectionUtils.isEmpty(usedRecordingConfiguration.getMessageFilter())
            || StringUtils.isNotBlank(this.parsedMessageValue) && usedRecordingConfiguration.getMessageFilter().contains(this.parsedMessageValue);

        boolean partnerMatches = CollectionUtils.isEmpty(usedRecordingConfiguration.getPartnerFilter())
            || StringUtils.isNotBlank(this.parsedPartnerValue) && usedRecordingConfiguration.getPartnerFilter().contains(this.parsedPartnerValue);

        return messageMatches && partnerMatches;
    }


    /**
     * Stamps every entry request with the recording request id, but only DOWNLOADED results get
     * the request id and a type resolved from the request.
     */
    private void switchOwnerRecordingRequest(RecordingRequest recordingRequest) {
        for (MessageEntryPollingRequest messageEntryPollingRequest : this.messageEntryPollingRequestList) {
            messageEntryPollingRequest.setOwnerEntityId(recordingRequest.getId());

            for (MessagePollingResult messagePollingResult : messageEntryPollingRequest.getMessagePollingResults()) {
                if (!messagePollingResult.getStatus().equals(MessagePollingStatus.DOWNLOADED)) {
                    continue;
                }

                messagePollingResult.getProReceivedMessage().setRecordingRequestId(recordingRequest.getId());
                messagePollingResult.getProReceivedMessage().setType(ReceivedMessageType.resolveType(recordingRequest));
            }
        }
    }

    /**
     * Callback that turns a received message into a handle result; this class always passes
     * batchMode false.
     */
    public interface HandleMessageFunction {

        HandleMessageResult handleMessage(ProReceivedMessage proReceivedMessage, String organizationId, boolean batchMode);
    }

    /**
     * Callback that stores a created message together with the received message it came from; it
     * is called only for results not yet persisted.
     */
    public interface PersistMessageFunction {

        void persistRecordedMessage(Message createdMessage, ReceivedMessage proReceivedMessage);
    }

    /**
     * Callback run after a successful persist, given both the handle result and its polling
     * result.
     */
    public interface PostHandleMessageResultFunction {

        void handleMessageResult(HandleMessageResult handleMessageResult, MessagePollingResult messagePollingResult);
    }
}

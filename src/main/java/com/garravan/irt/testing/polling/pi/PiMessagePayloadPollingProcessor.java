/*
 * loadMessagePayload builds a result keyed by message id and caption, then fetches the encoded
 * message through AdapterMessageMonitorClient. It MIME-decodes and parses that message, picks one
 * XI message data block and copies its content onto the received message. Every outcome is
 * reported through the result status instead of an exception: DOWNLOADED, PAYLOAD_NOT_FOUND or
 * CANT_GET_PAYLOAD. The received message is changed in place, and the result also references it.
 */
package com.garravan.irt.testing.polling.pi;

import com.garravan.commons.xi.XiMessage;
import com.garravan.commons.xi.XiMessageData;
import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.util.CompoundPropertyParser;
import com.garravan.irt.common.model.util.DynamicPropertyDtoMapper;
import com.garravan.irt.pro.adaptermessagemonitor.AdapterMessageMonitorClient;
import com.garravan.irt.pro.integration.client.PollingHttpClient;
import com.garravan.irt.testing.messagehandler.dto.ProReceivedMessage;
import com.garravan.irt.testing.polling.model.MessagePollingResult;
import com.garravan.irt.testing.polling.model.MessagePollingStatus;
import com.garravan.irt.util.ConnectionPropertiesUtils;

import java.util.Base64;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;

/**
 * Downloads the stored XI message of a polled PI message from the adapter engine and puts its main
 * payload, its header data and its dynamic configuration on the received message.
 */
@Slf4j
@Service
public class PiMessagePayloadPollingProcessor {

    /**
     * With split multi-message handling off, the first XI message data block is always taken.
     */
    public MessagePollingResult loadMessagePayload(
        Agent agent,
        ProReceivedMessage proReceivedMessage,
        ProcessingType scenarioProcessingType,
        PollingHttpClient pollingHttpClient
    ) {
        return loadMessagePayload(agent, proReceivedMessage, scenarioProcessingType, pollingHttpClient, false);
    }

    /**
     * With split multi-messages one stored message carries several XI messages; the one with the
     * polled message id is taken, the first one otherwise.
     */
    public MessagePollingResult loadMessagePayload(
        Agent agent,
        ProReceivedMessage proReceivedMessage,
        ProcessingType scenarioProcessingType,
        PollingHttpClient pollingHttpClient,
        boolean splitMultiMessageEnabled
    ) {
        // externalId joins the id and the caption with a pipe, so id A1 with caption Request gives
        // A1|Request. The status stays unset until one of the branches below fills it.
        MessagePollingResult messagePollingResult = MessagePollingResult.builder()
            .externalId(String.format("%s|%s", proReceivedMessage.getMessageId(), proReceivedMessage.getCaption()))
            .messageEntryId(proReceivedMessage.getMessageId())
            .messageProcessingStage(proReceivedMessage.getStage())
            .proReceivedMessage(proReceivedMessage)
            .build();
        try {
            // The connection lookup sits inside the try, so a failure there also ends as
            // CANT_GET_PAYLOAD.
            ConnectionProperties connectionProperties = ConnectionPropertiesUtils.extractConnectionPropertiesFromAgent(agent);
            // A client is created on each call around the caller's HTTP client, so the request
            // goes through that client.
            byte[] encodedMessage = new AdapterMessageMonitorClient(pollingHttpClient).getMessageBytes(connectionProperties, proReceivedMessage.getMessageKey());
            // A null byte array means the monitor returned no stored message for the key. This is
            // reported in the result, not thrown.
            if (encodedMessage == null) {
                messagePollingResult.setStatus(MessagePollingStatus.PAYLOAD_NOT_FOUND);
                messagePollingResult.setAdditionalMessage(String.format("Payload of message %s (%s) is not found on the PI system", proReceivedMessage.getMessageId(), proReceivedMessage.getCaption()));
                return messagePollingResult;
            }
            // The MIME decoder ignores line separators in the Base64 text before the bytes are
            // parsed as an XI message.
            XiMessage xiMessage = XiMessage.parse(Base64.getMimeDecoder().decode(encodedMessage));
            XiMessageData xiMessageData = selectXiMessageData(xiMessage, proReceivedMessage.getMessageId(), splitMultiMessageEnabled);
            // A missing data block and a block without a body are both reported as payload not
            // found, which keeps them apart from download errors.
            if (xiMessageData == null || xiMessageData.getBody() == null) {
                messagePollingResult.setStatus(MessagePollingStatus.PAYLOAD_NOT_FOUND);
                messagePollingResult.setAdditionalMessage(String.format("Message %s (%s) has no payload", proReceivedMessage.getMessageId(), proReceivedMessage.getCaption()));
                return messagePollingResult;
            }
            // This step is reached only when a body exists, so the received message has its
            // payload before the result is marked DOWNLOADED.
            fillReceivedMessage(proReceivedMessage, xiMessageData, scenarioProcessingType);
            messagePollingResult.setStatus(MessagePollingStatus.DOWNLOADED);
        } catch (Exception ex) {
            log.error("Couldn't load payload of PI message {}: {}", proReceivedMessage.getMessageId(), ex.getMessage(), ex);
            messagePollingResult.setStatus(MessagePollingStatus.CANT_GET_PAYLOAD);
            messagePollingResult.setAdditionalMessage(ExceptionUtils.getMessage(ex));
        }
        return messagePollingResult;
    }

    /**
     * Returns null for a null or empty data list. With splitting on, it looks for a block whose id
     * matches case-insensitively; otherwise, or when nothing matches, it falls back to the first
     * block.
     */
    private XiMessageData selectXiMessageData(XiMessage xiMessage, String messageId, boolean splitMultiMessageEnabled) {
        if (CollectionUtils.isEmpty(xiMessage.getXiMessageDataList())) {
            return null;
        }
        if (splitMultiMessageEnabled) {
            for (XiMessageData xiMessageData : xiMessage.getXiMessageDataList()) {
                // A null messageId never matches, so the method then returns the first block.
                if (messageId != null && messageId.equalsIgnoreCase(xiMessageData.getMessageId())) {
                    return xiMessageData;
                }
            }
        }
        return xiMessage.getFirstXiMessageData();
    }

    /**
     * The payload is always overwritten. Processing type, sender, receiver and interface are
     * filled only when they are still null, so values set earlier win over the stored message
     * headers.
     */
    private void fillReceivedMessage(ProReceivedMessage proReceivedMessage, XiMessageData xiMessageData, ProcessingType scenarioProcessingType) {
        proReceivedMessage.setPayload(xiMessageData.getBody());
        // The flag is cleared because the payload comes straight from the body of the parsed
        // message.
        proReceivedMessage.setNeedToDecompressPayload(false);
        if (proReceivedMessage.getProcessingType() == null) {
            proReceivedMessage.setProcessingType(scenarioProcessingType);
        }
        if (proReceivedMessage.getFrom() == null) {
            proReceivedMessage.setFrom(CommunicationComponentID.builder()
                .partyID(xiMessageData.getSenderParty())
                .componentID(xiMessageData.getSenderComponent())
                .build());
        }
        if (proReceivedMessage.getTo() == null) {
            proReceivedMessage.setTo(CommunicationComponentID.builder()
                .partyID(xiMessageData.getReceiverParty())
                .componentID(xiMessageData.getReceiverComponent())
                .build());
        }
        if (proReceivedMessage.getInterfaceInfo() == null) {
            proReceivedMessage.setInterfaceInfo(DesignObjectID.builder()
                .name(xiMessageData.getInterfaceName())
                .namespace(xiMessageData.getInterfaceNamespace())
                .build());
        }
        // Dynamic configuration is replaced only when the XI message has dynamic properties. The
        // properties are mapped to the common property type and passed through
        // compressDynamicProperties to form one value.
        if (CollectionUtils.isNotEmpty(xiMessageData.getDynamicProperties())) {
            proReceivedMessage.setDynamicConfiguration(CompoundPropertyParser.compressDynamicProperties(
                DynamicPropertyDtoMapper.INSTANCE.xiMessageDataDynamicPropertiesToDynamicProperties(xiMessageData.getDynamicProperties())
            ));
        }
    }
}

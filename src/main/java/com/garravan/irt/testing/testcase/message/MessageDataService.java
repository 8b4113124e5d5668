package com.garravan.irt.testing.testcase.message;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.dao.daowrapper.MessageDataDao;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Keeps the message data row of a recorded message or a test run result: its message and partner
 * values and the place it comes from (PI sender, interface and receiver, or IFlow step). A
 * message keeps its row id in messageDataId; a test run result uses its own id.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class MessageDataService {

    /**
     * ObjectMapper is thread-safe once configured, so one shared instance serves all calls.
     */
    private static final ObjectMapper JSON_MAPPER = new ObjectMapper();

    private final MessageDataDao messageDataDao;

    public void insertOrUpdateByMessageAdditionalData(Message message) {
        insertOrUpdateByMessageAdditionalData(message, false);
    }

    public void insertOrUpdateByMessageAdditionalDataBatchMode(Message message) {
        insertOrUpdateByMessageAdditionalData(message, true);
    }

    /**
     * The result's own id keys its row, and its receiver hash is stored in place of the hash built
     * for messages.
     */
    public void insertOrUpdateByTestRunResultAdditionalDataBatchMode(TestRunResult testRunResult) {
        insertOrUpdate(testRunResult.getId(), testRunResult.getOrganizationId(), testRunResult.getReceiverHash(), testRunResult.getDeserializedAdditionalData(), true);
    }

    private void insertOrUpdateByMessageAdditionalData(Message message, boolean batchMode) {
        // The id is written onto the message before the row is stored, so the message and its row
        // share it. An existing id makes this an update of the same row.
        if (message.getMessageDataId() == null) {
            message.setMessageDataId(UUID.randomUUID().toString());
        }
        insertOrUpdate(message.getMessageDataId(), message.getOrganizationId(), Message.buildHash(message), message.getDeserializedAdditionalData(), batchMode);
    }

    // The hash identifies the kind of message, so rows of equal kinds can be found together.
    private void insertOrUpdate(String messageDataId, String organizationId, String hash, Message.AdditionalData additionalData, boolean batchMode) {
        // LinkedHashMap keeps this key order in the stored JSON. A default ObjectMapper still
        // writes null values, as JSON null.
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("hash", hash);
        data.put("message", additionalData.getMessage());
        data.put("partner", additionalData.getPartner());
        data.put("platform", additionalData.getSourceSystemPlatform());
        data.put("from", additionalData.getFrom());
        data.put("interfaceInfo", additionalData.getInterfaceInfo());
        data.put("to", additionalData.getTo());
        data.put("iflowTechnicalName", additionalData.getIflowTechnicalName());
        data.put("stepName", additionalData.getStepName());
        data.put("topicName", additionalData.getTopicName());
        try {
            messageDataDao.insertOrUpdate(messageDataId, organizationId, JSON_MAPPER.writeValueAsString(data), batchMode);
        } catch (JsonProcessingException ex) {
            throw new ApplicationException("Couldn't serialize message data: " + ex.getMessage(), ex);
        }
    }
}

/*
 * Writes send message requests and their payloads through the mapper and the blob store DAO. A
 * request body becomes a compressed blob store entry, and a sent request has its additional data
 * serialized and then updated. Deletion first gathers requests by id and by integration object,
 * then removes the requests and after them their payload entries.
 */
package com.garravan.irt.testing.messagesending.application;

import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.testingtool.messagesending.SendMessageRequest;
import com.garravan.irt.common.model.testingtool.messagesending.dto.SendMessageRequestDeletionRequest;
import com.garravan.irt.dao.SendMessageRequestMapper;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.cpi.MessageSendingResult;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores send message requests: their payloads, the outcome of their last run, and their
 * deletion together with the payloads.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class SendMessageRequestManagementService {

    private final SendMessageRequestMapper sendMessageRequestMapper;
    private final BlobStoreEntryDao blobStoreEntryDao;

    /**
     * A null body is stored as an empty payload of size 0. The entry is named after the request,
     * or after its id when the name is null.
     */
    public BlobStoreEntry createBlobStoreEntry(String requestBody, String sendMessageRequestId, String sendMessageRequestName, String organizationId) {
        byte[] payload = requestBody != null ? requestBody.getBytes(StandardCharsets.UTF_8) : new byte[0];
        BlobStoreEntry blobStoreEntry = new BlobStoreEntry();
        blobStoreEntry.setId(UUID.randomUUID().toString());
        blobStoreEntry.setOrganizationId(organizationId);
        blobStoreEntry.setEntryType(BlobStoreEntryType.MESSAGE_PAYLOAD);
        blobStoreEntry.setPayload(payload);
        // The size is set before compression, so it records the raw UTF-8 byte count; for example,
        // the body "héllo" gives 6.
        blobStoreEntry.setPayloadSize(payload.length);
        blobStoreEntry.setCreationDate(new Date());
        blobStoreEntry.getDeserializedAdditionalData().setName(sendMessageRequestName != null ? sendMessageRequestName : sendMessageRequestId);
        // Serialized after the name is set, so the stored additional data text contains that name.
        blobStoreEntry.serializeAdditionalData();
        // Compression comes after the size and the serialization and before the insert, so the
        // stored payload is the compressed form.
        blobStoreEntry.compressSuppressingIOException();
        blobStoreEntryDao.insert(blobStoreEntry);
        return blobStoreEntry;
    }

    /**
     * The run outcome is already written into the request's additional data by the caller.
     */
    public SendMessageRequest updateSendMessageRequestBasedOnMessageSendingResult(MessageSendingResult messageSendingResult, SendMessageRequest sendMessageRequest) {
        log.debug("Send message request {} was sent to {} with message processing log {}", sendMessageRequest.getId(), messageSendingResult.getUrl(), messageSendingResult.getMessageProcessingLogId());
        // The caller's changes to the deserialized additional data reach the database only once
        // they are serialized here, so this must come before the update.
        sendMessageRequest.serializeAdditionalData();
        sendMessageRequestMapper.update(sendMessageRequest);
        return sendMessageRequest;
    }

    /**
     * Deletes the requests given by id and those of the given integration objects, with their
     * payloads.
     */
    @Transactional
    public void delete(SendMessageRequestDeletionRequest deletionRequest, String organizationId, boolean batchMode) {
        List<SendMessageRequest> sendMessageRequests = new ArrayList<>();
        // Both id lists are optional; CollectionUtils.isNotEmpty is false for a null or empty
        // list, and that lookup is then skipped.
        if (CollectionUtils.isNotEmpty(deletionRequest.getIds())) {
            sendMessageRequests.addAll(sendMessageRequestMapper.selectByIdsAndOrganizationId(deletionRequest.getIds(), organizationId));
        }
        if (CollectionUtils.isNotEmpty(deletionRequest.getIntegrationObjectIds())) {
            sendMessageRequests.addAll(sendMessageRequestMapper.selectByIntegrationObjectIdsAndOrganizationId(deletionRequest.getIntegrationObjectIds(), organizationId));
        }
        // Nothing matched, so the method returns before any delete call is made.
        if (sendMessageRequests.isEmpty()) {
            return;
        }
        List<String> ids = new ArrayList<>();
        List<String> payloadIds = new ArrayList<>();
        for (SendMessageRequest sendMessageRequest : sendMessageRequests) {
            ids.add(sendMessageRequest.getId());
            // A request without a payload reference contributes only its own id.
            if (sendMessageRequest.getRequestPayload() != null) {
                payloadIds.add(sendMessageRequest.getRequestPayload().getId());
            }
        }
        // Requests are deleted before their payload entries. Because the method is @Transactional,
        // an unchecked exception from either delete rolls back both.
        sendMessageRequestMapper.deleteByIds(ids);
        if (!payloadIds.isEmpty()) {
            // The blob store delete is skipped when no request had a payload. batchMode is passed
            // only to this call.
            blobStoreEntryDao.deleteByIds(payloadIds, batchMode);
        }
        log.debug("{} send message requests were deleted", ids.size());
    }
}

/*
 * Deletes a list of recorded messages in one transaction: first the message rows, then the payload
 * blobs and message data rows they point to, and last one audit entry that links every deleted
 * message. Each DAO call and the current-user lookup run with batchMode set to true.
 */
package com.garravan.irt.testing.testcase.message;

import com.garravan.commons.Utils;
import com.garravan.irt.audit.AuditService;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.audit.AuditEntry;
import com.garravan.irt.common.model.enumeration.EventName;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.MessageDataDao;
import com.garravan.irt.dao.service.UserSearchService;

import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Deletes recorded messages with their payloads and message data rows.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class MessageService {

    private final MessageDao messageDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final MessageDataDao messageDataDao;
    private final AuditService auditService;
    private final UserSearchService userSearchService;

    @Transactional
    public void delete(List<Message> messages, String organizationId) {
        // A null or empty list deletes nothing and writes no audit entry.
        if (CollectionUtils.isEmpty(messages)) {
            return;
        }
        boolean batchMode = true;
        // Messages without a payload or data row are dropped here, so the DAOs get only real ids;
        // when no id remains, that delete call is left out.
        List<String> payloadIds = messages.stream().map(Message::getPayloadId).filter(Objects::nonNull).toList();
        List<String> messageDataIds = messages.stream().map(Message::getMessageDataId).filter(Objects::nonNull).toList();
        messageDao.deleteByIds(Utils.getValuesList(messages, Message::getId), batchMode);
        if (!payloadIds.isEmpty()) {
            blobStoreEntryDao.deleteByIds(payloadIds, batchMode);
        }
        if (!messageDataIds.isEmpty()) {
            messageDataDao.deleteByIds(messageDataIds, batchMode);
        }

        // One entry covers the whole list; its text is plural only for more than one message, so a
        // single message gives "Message was deleted".
        AuditEntry auditEntry = AuditService.objectLifecycleAuditEntry(
            userSearchService.retrieveCurrentUserName(batchMode),
            EventName.DELETED,
            messages.size() > 1 ? "Messages were deleted" : "Message was deleted",
            organizationId
        );
        messages.forEach(message -> AuditService.addMessageLinkToAuditEntry(auditEntry, message));
        auditService.saveInTheSameTransactionWithBatchMode(List.of(auditEntry));
    }
}

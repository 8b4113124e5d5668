/*
 * Reads messages by criteria, or reads one message by id and attaches its payload blob entry.
 */
package com.garravan.irt.dao.service;

import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class MessageSearchService {

    private final MessageDao messageDao;
    private final BlobStoreEntryDao blobStoreEntryDao;

    public List<Message> searchByCriteria(MessageSearchCriteria messageSearchCriteria) {
        return messageDao.searchByCriteria(messageSearchCriteria);
    }

    public Message getWithPayloadById(String messageId) {
        // The message is read by id alone, with no organization argument.
        Message message = messageDao.selectById(messageId);
        // A missing message is an error rather than a null result.
        if (message == null) {
            throw new ApplicationException(String.format("Cannot find message with id %s", messageId));
        }
        // Without a payload id the payload entry is left unset; the blob lookup uses the message's
        // own organization id.
        if (message.getPayloadId() != null) {
            message.setPayloadEntry(blobStoreEntryDao.getByIdAndOrganizationId(message.getPayloadId(), message.getOrganizationId()));
        }
        return message;
    }
}

/*
 * Loads one send message request of an organization. When the mapper returned only the payload's
 * id, the payload is filled in from the blob store.
 */
package com.garravan.irt.testing.messagesending.application;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.testingtool.messagesending.SendMessageRequest;
import com.garravan.irt.dao.SendMessageRequestMapper;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class SendMessageRequestSearchService {

    private final SendMessageRequestMapper sendMessageRequestMapper;
    private final BlobStoreEntryDao blobStoreEntryDao;

    /**
     * The request comes with its payload, which sending needs.
     */
    public SendMessageRequest getByIdAndOrganizationId(String id, String organizationId) {
        SendMessageRequest sendMessageRequest = sendMessageRequestMapper.getByIdAndOrganizationId(id, organizationId);
        // An unknown id, or a request of another organization, throws ApplicationException instead
        // of returning null.
        if (sendMessageRequest == null) {
            throw new ApplicationException(String.format("Send message request %s wasn't found", id));
        }
        // The payload is fetched only when a reference exists but holds no bytes. A request with
        // no payload reference is returned as it is, and the replacing entry is read for the same
        // organization.
        if (sendMessageRequest.getRequestPayload() != null && sendMessageRequest.getRequestPayload().getPayload() == null) {
            sendMessageRequest.setRequestPayload(blobStoreEntryDao.getByIdAndOrganizationId(sendMessageRequest.getRequestPayload().getId(), organizationId));
        }
        return sendMessageRequest;
    }
}

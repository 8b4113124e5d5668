package com.garravan.irt.testing.polling.model;

import com.garravan.irt.common.model.AbstractEntity;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * Polling state of one recording request or test run: the message entries polled for it, keyed by
 * message entry id, and how many messages or groups were polled out of how many are required.
 */
@Getter
public abstract class AbstractEntityPollingRequest extends AbstractPollingRequest {

    private final String ownerGlobalPoolingRequestId;

    private final Date startDate;

    /**
     * Insertion order is kept. Putting an entry again under the same id replaces it but keeps its
     * first position.
     */
    private final Map<String, MessageEntryPollingRequest> messageEntryPollingRequestMap = new LinkedHashMap<>();

    private int countOfPolledMessagesOrGroups;

    @Setter
    private int countOfRequiredForPollingMessagesOrGroups;

    protected AbstractEntityPollingRequest(String ownerGlobalPoolingRequestId, Date startDate) {
        this.ownerGlobalPoolingRequestId = ownerGlobalPoolingRequestId;
        this.startDate = startDate;
    }

    public abstract AbstractEntity getOwnerEntity();

    /**
     * Throws if the subclass returns a null owner entity.
     */
    public String getEntityId() {
        return getOwnerEntity().getId();
    }

    /**
     * Synchronized on this instance, the same lock updatePollingRequestEntities uses, so
     * concurrent increments are not lost.
     */
    public synchronized void incCountOfPolledMessagesOrGroups() {
        countOfPolledMessagesOrGroups++;
    }

    /**
     * Keeps the message entry under its id; a given entry status replaces the entry's own, and a
     * failed polling result without one marks the entry failed.
     */
    public synchronized void updatePollingRequestEntities(
        MessageEntryPollingRequest messageEntryPollingRequest,
        MessagePollingStatus messagePollingStatus,
        MessageEntryPollingRequestStatus messageEntryPollingRequestStatus
    ) {
        // An explicit status wins even over a FAILED polling result.
        if (messageEntryPollingRequestStatus != null) {
            messageEntryPollingRequest.setStatus(messageEntryPollingRequestStatus);
        } else if (MessagePollingStatus.FAILED.equals(messagePollingStatus)) {
            messageEntryPollingRequest.setStatus(MessageEntryPollingRequestStatus.FAILED);
        }
        // The status is set on the passed entry before it is stored. A later entry with the same
        // id replaces this one.
        messageEntryPollingRequestMap.put(messageEntryPollingRequest.getMessageEntryId(), messageEntryPollingRequest);
    }
}

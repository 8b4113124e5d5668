/*
 * Maps either a stored message monitor filter or an incoming filter request onto
 * MessageMonitorFilterData, field by field. Both methods have default bodies, so the interface
 * needs no generated implementation, and callers reach them through INSTANCE. The stored filter
 * keeps runtime location, artifacts and statuses in its deserialized additional data. The request
 * carries them as plain fields.
 */
package com.garravan.irt.common.dto.structmapper;

import com.garravan.irt.common.dto.messagemonitorfilter.MessageMonitorFilterData;
import com.garravan.irt.common.dto.request.MessageMonitorFilterRequest;
import com.garravan.irt.common.model.MessageMonitorFilter;

import java.util.ArrayList;

/**
 * Copies a stored filter or a filter request into MessageMonitorFilterData. Lists are copied, so
 * the result can be changed without touching the source.
 */
public interface MessageMonitorFilterStructMapper {

    /**
     * An empty anonymous implementation is enough because every method has a default body.
     */
    MessageMonitorFilterStructMapper INSTANCE = new MessageMonitorFilterStructMapper() {
    };

    default MessageMonitorFilterData transformMessageMonitorFilterToMessageMonitorFilterData(MessageMonitorFilter messageMonitorFilter) {
        if (messageMonitorFilter == null) {
            return null;
        }
        // Runtime location, artifacts and statuses are read from this deserialized additional data
        // rather than from fields of the filter itself.
        MessageMonitorFilter.AdditionalData additionalData = messageMonitorFilter.getDeserializedAdditionalData();
        MessageMonitorFilterData messageMonitorFilterData = new MessageMonitorFilterData();
        messageMonitorFilterData.setName(messageMonitorFilter.getName());
        messageMonitorFilterData.setAgentId(messageMonitorFilter.getAgentId());
        messageMonitorFilterData.setPeriod(messageMonitorFilter.getPeriod());
        messageMonitorFilterData.setStrategy(messageMonitorFilter.getStrategy());
        messageMonitorFilterData.setSender(messageMonitorFilter.getSender());
        messageMonitorFilterData.setReceiver(messageMonitorFilter.getReceiver());
        messageMonitorFilterData.setCustomStatus(messageMonitorFilter.getCustomStatus());
        messageMonitorFilterData.setRuntimeLocationId(additionalData.getRuntimeLocationId());
        messageMonitorFilterData.setArtifacts(new ArrayList<>(additionalData.getArtifacts()));
        messageMonitorFilterData.setStatuses(new ArrayList<>(additionalData.getStatuses()));
        return messageMonitorFilterData;
    }

    default MessageMonitorFilterData transformMessageMonitorFilterRequestToMessageMonitorFilterData(MessageMonitorFilterRequest messageMonitorFilterRequest) {
        // A null request maps to null, not to empty data.
        if (messageMonitorFilterRequest == null) {
            return null;
        }
        MessageMonitorFilterData messageMonitorFilterData = new MessageMonitorFilterData();
        messageMonitorFilterData.setName(messageMonitorFilterRequest.getName());
        messageMonitorFilterData.setAgentId(messageMonitorFilterRequest.getAgentId());
        messageMonitorFilterData.setPeriod(messageMonitorFilterRequest.getPeriod());
        messageMonitorFilterData.setStrategy(messageMonitorFilterRequest.getStrategy());
        messageMonitorFilterData.setSender(messageMonitorFilterRequest.getSender());
        messageMonitorFilterData.setReceiver(messageMonitorFilterRequest.getReceiver());
        messageMonitorFilterData.setCustomStatus(messageMonitorFilterRequest.getCustomStatus());
        messageMonitorFilterData.setRuntimeLocationId(messageMonitorFilterRequest.getRuntimeLocationId());
        // A null list in the request becomes an empty list, so data built by this method always
        // has non-null artifacts and statuses lists.
        messageMonitorFilterData.setArtifacts(messageMonitorFilterRequest.getArtifacts() == null ? new ArrayList<>() : new ArrayList<>(messageMonitorFilterRequest.getArtifacts()));
        messageMonitorFilterData.setStatuses(messageMonitorFilterRequest.getStatuses() == null ? new ArrayList<>() : new ArrayList<>(messageMonitorFilterRequest.getStatuses()));
        return messageMonitorFilterData;
    }
}

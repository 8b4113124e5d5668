/*
 * Copies the name, integration object, adapter type and URL directly, and puts the method and
 * headers into the request's additional data.
 */
package com.garravan.irt.testing.messagesending.application.mapper;

import com.garravan.irt.common.model.testingtool.messagesending.SendMessageRequest;
import com.garravan.irt.common.model.testingtool.messagesending.dto.SendMessageRequestLiveRunRequest;

import java.util.HashMap;
import java.util.UUID;

/**
 * Turns a live run request into a send message request with a new id; the body is stored
 * separately as its payload.
 */
public interface SendMessageRequestApplicationMapstructMapper {

    /**
     * A shared instance made from an empty anonymous class; all the behaviour comes from the
     * default method, so there is nothing to implement.
     */
    SendMessageRequestApplicationMapstructMapper INSTANCE = new SendMessageRequestApplicationMapstructMapper() {
    };

    default SendMessageRequest transformSendMessageRequestRequest(SendMessageRequestLiveRunRequest source) {
        if (source == null) {
            return null;
        }
        SendMessageRequest target = new SendMessageRequest();
        // Each call draws a fresh random UUID, so mapping the same live run request twice gives
        // two distinct requests.
        target.setId(UUID.randomUUID().toString());
        target.setName(source.getName());
        target.setIntegrationObjectId(source.getIntegrationObjectId());
        target.setAdapterType(source.getAdapterType());
        target.setUrl(source.getUrl());
        target.getDeserializedAdditionalData().setRequestMethod(source.getRequestMethod());
        // Headers are copied into a new HashMap, and a null map becomes an empty one, so later
        // changes to the source map do not reach the target.
        target.getDeserializedAdditionalData().setRequestHeaders(source.getRequestHeaders() != null ? new HashMap<>(source.getRequestHeaders()) : new HashMap<>());
        // Serialized last, so the stored additional data includes the method and headers set
        // above.
        target.serializeAdditionalData();
        return target;
    }
}

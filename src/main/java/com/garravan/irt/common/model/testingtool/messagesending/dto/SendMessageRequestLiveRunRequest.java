package com.garravan.irt.common.model.testingtool.messagesending.dto;

import com.garravan.irt.common.model.testingtool.messagesending.MessageAdapterType;
import com.garravan.irt.common.model.testingtool.messagesending.RequestMethod;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A message to send at once into an iFlow of a test object, without saving the request first.
 */
@Getter
@Setter
@ToString
public class SendMessageRequestLiveRunRequest {

    private String name;

    private String integrationObjectId;

    private MessageAdapterType adapterType;

    private String url;

    private RequestMethod requestMethod;

    /**
     * Starts empty; a value may be a single object or a collection, the two shapes Header.fromMap
     * reads.
     */
    private Map<String, Object> requestHeaders = new HashMap<>();

    /**
     * Left out of toString, so logging the request never prints the body.
     */
    @ToString.Exclude
    private String requestBody;
}

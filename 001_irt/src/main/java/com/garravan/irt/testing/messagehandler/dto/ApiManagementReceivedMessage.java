package com.garravan.irt.testing.messagehandler.dto;

import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestRun;

import java.io.Serializable;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The response of an API proxy call made by a test run, stored as the result for the inbound
 * message that was sent.
 */
@Getter
@Setter
@ToString(exclude = "payload")
public class ApiManagementReceivedMessage implements ReceivedMessage, Serializable {

    private ReceivedMessageType type;
    private TestRun testRun;
    private Message inboundMessage;
    private byte[] payload;
    private Map<String, String> headers;
}

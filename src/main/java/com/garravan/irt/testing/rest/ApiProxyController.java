/*
 * Receives recorded API proxy calls as JSON, marks each one as a recorded message and passes it to
 * the API management message handler. A failed handling is turned into an ApplicationException
 * carrying the handler's error message. On success the response data is the id of the created
 * message, or null when no message was created.
 */
package com.garravan.irt.testing.rest;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.testing.messagehandler.ApiManagementMessageHandler;
import com.garravan.irt.testing.messagehandler.dto.ApiManagementReceivedMessage;
import com.garravan.irt.testing.messagehandler.dto.HandleMessageResult;
import com.garravan.irt.testing.messagehandler.dto.ReceivedMessageType;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

/**
 * Takes the calls that API proxies report while they are recorded; the security configuration
 * lets the proxies post here without signing in.
 */
@Slf4j
@RestController
@RequestMapping("/api/api-proxy")
@RequiredArgsConstructor
public class ApiProxyController {

    private final ApiManagementMessageHandler apiManagementMessageHandler;

    @PostMapping(value = "/record-messages", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    public ResponseDto recordMessages(@RequestBody ApiManagementReceivedMessage receivedMessage) {
        log.debug("POST /api/api-proxy/record-messages. Request body: {}", receivedMessage);
        // The type is overwritten whatever the client sent, so the handler always treats the call
        // as a recording.
        receivedMessage.setType(ReceivedMessageType.RECORDED_MESSAGE);
        // Null is passed as the handler's second argument for every call from this endpoint.
        HandleMessageResult result = apiManagementMessageHandler.handleMessage(receivedMessage, null);
        if (!result.isSuccess()) {
            throw new ApplicationException(result.getErrorMessage());
        }
        return ResponseDto.create().data(result.getCreatedMessage() != null ? result.getCreatedMessage().getId() : null);
    }
}

package com.garravan.irt.testing.messagehandler;

import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.testing.messagehandler.dto.ApiManagementReceivedMessage;
import com.garravan.irt.testing.messagehandler.dto.HandleMessageResult;

import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;

/**
 * Stores the response of an API proxy call as the result of the test run for the sent inbound
 * message; the response takes the place of the outbound message of the inbound message's group.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ApiManagementMessageHandler {

    private final ReceivedMessagePersistenceService receivedMessagePersistenceService;

    public HandleMessageResult handleMessage(ApiManagementReceivedMessage receivedMessage, String organizationId) {
        TestRun testRun = receivedMessage.getTestRun();
        Message inboundMessage = receivedMessage.getInboundMessage();
        try {
            Message response = Message.copyMessage(inboundMessage);
            response.setId(null);
            response.setOrganizationId(organizationId);
            response.setDirection(Direction.OUTBOUND);
            response.setExternalId(UUID.randomUUID().toString());
            response.serializeAdditionalData();
            TestRunResult testRunResult = receivedMessagePersistenceService.storeTestRunResult(
                testRun.getId(),
                inboundMessage.getId(),
                response,
                // expected results of API proxies carry no step data, so their hash is the one of empty data
                Message.buildHashFromAdditionalData(new Message.AdditionalData()),
                receivedMessage.getPayload(),
                false,
                null
            );
            log.debug("API proxy response for inbound message {} is stored as test run result {}", inboundMessage.getId(), testRunResult.getId());
            return HandleMessageResult.successful(null);
        } catch (Exception ex) {
            log.error("Couldn't handle API proxy response of test run {}: {}", testRun.getId(), ex.getMessage(), ex);
            return HandleMessageResult.failed(ExceptionUtils.getMessage(ex));
        }
    }
}

/*
 * Both operations take the recording flag and the organization id; one runs a request given in
 * full and returns a live run result, the other runs a stored request found by its id and returns
 * that request.
 */
package com.garravan.irt.testingtool;

import com.garravan.irt.common.model.testingtool.messagesending.SendMessageRequest;
import com.garravan.irt.common.model.testingtool.messagesending.dto.SendMessageRequestLiveRunRequest;
import com.garravan.irt.testing.messagesending.application.dto.SendMessageRequestLiveRunResult;

/**
 * Sending of send message requests (the testing tool's manual messages), live or stored.
 */
public interface SendMessageRequestSenderServiceFacade {

    SendMessageRequestLiveRunResult sendMessage(SendMessageRequestLiveRunRequest sendMessageRequestLiveRunRequest, boolean isForRecording, String organizationId);

    SendMessageRequest sendMessageBySendMessageRequestId(String id, boolean isForRecording, String organizationId);
}

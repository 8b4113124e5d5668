package com.garravan.irt.testing.messagesending.application;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.testingtool.messagesending.SendMessageRequest;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.cpi.MessageSendingResult;

/**
 * Sends a stored or live send message request to the kind of integration object it targets.
 */
public interface SendMessageRequestSender {

    /**
     * SendMessageRequestAdapterFactory picks the implementation by integration object type. The
     * result carries the target URL and the message processing log id.
     */
    MessageSendingResult sendMessage(SendMessageRequest sendMessageRequest, Agent agent, RequestContext requestContext, boolean batchMode);
}

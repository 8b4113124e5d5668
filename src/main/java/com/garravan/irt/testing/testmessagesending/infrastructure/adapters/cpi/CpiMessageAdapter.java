package com.garravan.irt.testing.testmessagesending.infrastructure.adapters.cpi;

import com.garravan.irt.testing.testmessagesending.application.dto.MessageSendingContext;

/**
 * Sends a test message into an IFlow through one kind of sender channel.
 */
public interface CpiMessageAdapter {

    /**
     * Each implementation chooses the URL, HTTP method and payload shape for its channel.
     */
    MessageSendingResult sendMessage(MessageSendingContext messageSendingContext);
}

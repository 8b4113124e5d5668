package com.garravan.irt.testing.testmessagesending.application.cpi.exception;

import lombok.Getter;

/**
 * Sending to a CPI endpoint failed; carries the processing log id when the tenant created one.
 */
@Getter
public class CpiMessageProcessingException extends RuntimeException {

    /**
     * This is null when no processing log exists for the failed message.
     */
    private final String messageProcessingLogId;

    public CpiMessageProcessingException(String message, String messageProcessingLogId) {
        super(message);
        this.messageProcessingLogId = messageProcessingLogId;
    }
}

package com.garravan.irt.testing.polling.pi.exception;

import com.garravan.irt.testing.polling.model.MessagePollingResult;

import lombok.Getter;

/**
 * The inbound message of a PI message group couldn't be downloaded, so the group can't be
 * recorded; the result tells why.
 */
@Getter
public class MessageIsNotDownloadedSuccessfullyException extends RuntimeException {

    /**
     * Being transient, the result is skipped when the exception is serialized, so a deserialized
     * copy holds null here.
     */
    private final transient MessagePollingResult messagePollingResult;

    public MessageIsNotDownloadedSuccessfullyException(String message, MessagePollingResult messagePollingResult) {
        super(message);
        this.messagePollingResult = messagePollingResult;
    }
}

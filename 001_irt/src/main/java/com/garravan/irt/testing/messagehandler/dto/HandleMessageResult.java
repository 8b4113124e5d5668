package com.garravan.irt.testing.messagehandler.dto;

import com.garravan.irt.common.model.Message;

import java.io.Serializable;

import lombok.Getter;
import lombok.ToString;

/**
 * Outcome of storing one received message: the recorded message created for it (null for a test
 * run result), or the error that stopped it.
 */
@Getter
@ToString
public class HandleMessageResult implements Serializable {

    private final boolean success;
    private final String errorMessage;
    private final Message createdMessage;

    private HandleMessageResult(boolean success, String errorMessage, Message createdMessage) {
        this.success = success;
        this.errorMessage = errorMessage;
        this.createdMessage = createdMessage;
    }

    public static HandleMessageResult successful(Message createdMessage) {
        return new HandleMessageResult(true, null, createdMessage);
    }

    public static HandleMessageResult failed(String errorMessage) {
        return new HandleMessageResult(false, errorMessage, null);
    }
}

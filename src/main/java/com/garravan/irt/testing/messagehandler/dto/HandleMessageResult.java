package com.garravan.irt.testing.messagehandler.dto;

import com.garravan.irt.common.model.Message;

import java.io.Serializable;

import lombok.Getter;
import lombok.ToString;

/**
 * Outcome of handling one received message: the recorded message created for it (null for a test
 * run result), whether it is stored yet, or the error that stopped it.
 */
@Getter
@ToString
public class HandleMessageResult implements Serializable {

    private final boolean success;
    private final String errorMessage;
    private final Message createdMessage;
    // false while the created message still waits to be stored (PI groups are filtered first)
    private final boolean persistedInDb;

    /**
     * The constructor is private, so only the three factory states exist: stored success, unstored
     * success and failure.
     */
    private HandleMessageResult(boolean success, String errorMessage, Message createdMessage, boolean persistedInDb) {
        this.success = success;
        this.errorMessage = errorMessage;
        this.createdMessage = createdMessage;
        this.persistedInDb = persistedInDb;
    }

    /**
     * Callers pass null here for test run results, which create no recorded message.
     */
    public static HandleMessageResult successful(Message createdMessage) {
        return new HandleMessageResult(true, null, createdMessage, true);
    }

    public static HandleMessageResult notPersisted(Message createdMessage) {
        return new HandleMessageResult(true, null, createdMessage, false);
    }

    /**
     * A failure carries no message and reports persistedInDb as false.
     */
    public static HandleMessageResult failed(String errorMessage) {
        return new HandleMessageResult(false, errorMessage, null, false);
    }
}

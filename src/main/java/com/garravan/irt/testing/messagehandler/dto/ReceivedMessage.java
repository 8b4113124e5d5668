package com.garravan.irt.testing.messagehandler.dto;

/**
 * A message taken from a system (polled or returned by a test call) before it is stored.
 */
public interface ReceivedMessage {

    /**
     * Handlers branch on this type to decide between recorded message and test run result storage.
     */
    ReceivedMessageType getType();
}

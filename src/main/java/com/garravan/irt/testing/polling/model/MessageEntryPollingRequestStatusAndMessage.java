/*
 * Immutable pair of an entry status and a message explaining it.
 */
package com.garravan.irt.testing.polling.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class MessageEntryPollingRequestStatusAndMessage {

    private final MessageEntryPollingRequestStatus messageEntryPollingRequestStatus;
    private final String message;
}

package com.garravan.irt.testing.testcase.run.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One inbound message to send for a test run; queued through hazelcast-seda, so it is
 * serializable.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class SendMessageData implements Serializable {

    private String testRunId;

    private String inboundMessageId;

    private String automaticMessagePollingRequestId;

    /**
     * When true, no automatic polling starts after this message is sent, whatever the global
     * setting says.
     */
    private boolean disableAutomaticPolling;
}

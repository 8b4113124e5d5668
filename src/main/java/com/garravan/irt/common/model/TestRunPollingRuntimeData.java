package com.garravan.irt.common.model;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * What a test run still waits for: the results of one inbound message, optionally in one iFlow.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode
@NoArgsConstructor
public class TestRunPollingRuntimeData implements Serializable {

    private String inboundMessageId;

    private String iflowTechnicalName;

    /**
     * Leaves the iFlow name null. Equality covers both fields, so this entry differs from one with
     * an iFlow name for the same message.
     */
    public TestRunPollingRuntimeData(String inboundMessageId) {
        this.inboundMessageId = inboundMessageId;
    }

    public TestRunPollingRuntimeData(String inboundMessageId, String iflowTechnicalName) {
        this.inboundMessageId = inboundMessageId;
        this.iflowTechnicalName = iflowTechnicalName;
    }
}

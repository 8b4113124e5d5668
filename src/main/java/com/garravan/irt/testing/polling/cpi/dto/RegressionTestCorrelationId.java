package com.garravan.irt.testing.polling.cpi.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * The parts of the correlation id a regression test message is sent with.
 */
@Getter
@AllArgsConstructor
@ToString
public class RegressionTestCorrelationId {

    /**
     * Either field is null when its part of the correlation id was blank.
     */
    private final String inboundMessageId;
    private final String testRunId;
}

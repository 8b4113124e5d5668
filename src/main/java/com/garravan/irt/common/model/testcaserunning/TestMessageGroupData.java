package com.garravan.irt.common.model.testcaserunning;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A message group sent for a regression test run, with the polling request that collects its
 * messages.
 */
@Getter
@Setter
@ToString
public class TestMessageGroupData implements Serializable {

    private String testRunId;

    private String messageGroupId;

    private int inboundMessagesCount;

    private String automaticMessagePollingRequestId;

    /**
     * False by default, so automatic polling stays on unless this is set.
     */
    private boolean disableAutomaticPolling;
}

package com.garravan.irt.cpimessagestatistics.domain;

import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLog;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One page of message processing logs fetched by the retrieval executor.
 */
@Getter
@AllArgsConstructor
public class MplRetrievalExecutionResult {

    /**
     * This is the offset at which this page was requested.
     */
    private final int skip;
    private final List<MessageProcessingLog> messageProcessingLogs;
}

/*
 * Accumulates, for one iFlow, a count per final status and the summed processing time. Each
 * addMessage call records one message.
 */
package com.garravan.irt.cpimessagestatistics.domain;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Counts of the messages of one iFlow that ended within one interval, by final status.
 */
@Getter
@RequiredArgsConstructor
public class MplStatsProcessingEntry {

    /**
     * Fixed at construction; all counters start at zero.
     */
    private final String iflowName;
    private long completedCount;
    private long failedCount;
    private long escalatedCount;
    private long cancelledCount;
    private long abandonedCount;
    private long retryCount;
    /**
     * Sum over counted messages only, in whatever unit the callers pass. For example, two
     * COMPLETED messages of 40 and 60 give 100.
     */
    private long totalProcessingTime;

    public void addMessage(String status, long processingTime) {
        // String.valueOf turns a null status into "null", which falls to the default case instead
        // of throwing.
        switch (String.valueOf(status)) {
            case "COMPLETED" -> completedCount++;
            case "FAILED" -> failedCount++;
            case "ESCALATED" -> escalatedCount++;
            case "CANCELLED" -> cancelledCount++;
            case "ABANDONED" -> abandonedCount++;
            case "RETRY" -> retryCount++;
            default -> {
                // Unknown statuses, such as null or a lowercase "completed", are neither counted
                // nor added to the time total.
                return;
            }
        }
        totalProcessingTime += processingTime;
    }
}

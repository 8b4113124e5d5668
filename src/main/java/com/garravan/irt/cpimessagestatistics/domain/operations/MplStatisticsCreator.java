/*
 * Summarises the logs of each interval per iFlow and keeps the unit and interval structure of the
 * input. For every interval, createEntries folds its logs into one MplStatsProcessingEntry per
 * integration flow name, and each log adds its status and processing time to that entry.
 */
package com.garravan.irt.cpimessagestatistics.domain.operations;

import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLog;
import com.garravan.irt.common.model.cpimessagestatistics.MplInterval;
import com.garravan.irt.common.model.enumeration.TimeUnit;
import com.garravan.irt.cpimessagestatistics.domain.MplStatsProcessingEntry;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns the logs of each interval into one entry per iFlow.
 */
public class MplStatisticsCreator {

    public Map<TimeUnit, Map<MplInterval, List<MplStatsProcessingEntry>>> createStatisticsPerTimeUnit(
        Map<TimeUnit, Map<MplInterval, List<MessageProcessingLog>>> timeUnitToMessageProcessingLogs
    ) {
        Map<TimeUnit, Map<MplInterval, List<MplStatsProcessingEntry>>> result = new EnumMap<>(TimeUnit.class);
        timeUnitToMessageProcessingLogs.forEach((timeUnit, intervalToLogs) -> {
            // Each unit gets a fresh map, so units and intervals map one to one from input to
            // output.
            Map<MplInterval, List<MplStatsProcessingEntry>> intervalToEntries = new HashMap<>();
            intervalToLogs.forEach((interval, logs) -> intervalToEntries.put(interval, createEntries(logs)));
            result.put(timeUnit, intervalToEntries);
        });
        return result;
    }

    private List<MplStatsProcessingEntry> createEntries(List<MessageProcessingLog> messageProcessingLogs) {
        // Entries are keyed by integration flow name in first-seen order, so the entry list
        // follows the order of the logs.
        Map<String, MplStatsProcessingEntry> iflowNameToEntry = new LinkedHashMap<>();
        for (MessageProcessingLog messageProcessingLog : messageProcessingLogs) {
            // Milliseconds between LogStart and LogEnd, e.g. 12:00:00.000 to 12:00:02.500 gives
            // 2500; it is 0 when either end is missing, so such logs still count by status.
            long processingTime = messageProcessingLog.getLogStart() != null && messageProcessingLog.getLogEnd() != null
                ? messageProcessingLog.getLogEnd().getTime() - messageProcessingLog.getLogStart().getTime()
                : 0;
            iflowNameToEntry
                .computeIfAbsent(messageProcessingLog.getIntegrationFlowName(), MplStatsProcessingEntry::new)
                .addMessage(messageProcessingLog.getStatus(), processingTime);
        }
        return new ArrayList<>(iflowNameToEntry.values());
    }
}

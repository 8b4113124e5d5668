/*
 * Builds statistics rows ready to store and decides how fetched rows meet stored ones.
 * prepareMplCpiStatistics flattens the per-unit, per-interval entries into one MplStatistics for
 * each iFlow entry, stamping each with agent, runtime, unit and interval bounds.
 * categorizeMplStatsForUpdateOrInsert then matches those rows against the stored rows of one unit
 * by iFlow, runtime and interval, and splits them into an UPDATE list and an INSERT list.
 */
package com.garravan.irt.cpimessagestatistics.domain.operations;

import com.garravan.irt.common.model.cpimessagestatistics.MplInterval;
import com.garravan.irt.common.model.cpimessagestatistics.MplStatistics;
import com.garravan.irt.common.model.enumeration.TimeUnit;
import com.garravan.irt.cpimessagestatistics.domain.MplStatsProcessingEntry;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Converts processing entries into statistics rows and merges newly fetched rows into stored ones.
 */
public class MplStatisticsConverter {

    public List<MplStatistics> prepareMplCpiStatistics(
        Map<TimeUnit, Map<MplInterval, List<MplStatsProcessingEntry>>> statisticsPerTimeUnit,
        String agentId,
        String runtime
    ) {
        // Row order follows the iteration order of the maps passed in.
        List<MplStatistics> mplStatistics = new ArrayList<>();
        statisticsPerTimeUnit.forEach((timeUnit, intervalToEntries) ->
            intervalToEntries.forEach((interval, entries) -> {
                for (MplStatsProcessingEntry entry : entries) {
                    MplStatistics statistics = new MplStatistics();
                    statistics.setAgentId(agentId);
                    statistics.setRuntime(runtime);
                    statistics.setIflowName(entry.getIflowName());
                    statistics.setTimeUnit(timeUnit);
                    // The bounds are copied from the interval key, so rows of the same interval
                    // share them exactly, which the matching key in
                    // categorizeMplStatsForUpdateOrInsert needs.
                    statistics.setDateRangeFrom(interval.getDateRangeFrom());
                    statistics.setDateRangeTo(interval.getDateRangeTo());
                    statistics.setCompletedCount(entry.getCompletedCount());
                    statistics.setFailedCount(entry.getFailedCount());
                    statistics.setEscalatedCount(entry.getEscalatedCount());
                    statistics.setCancelledCount(entry.getCancelledCount());
                    statistics.setAbandonedCount(entry.getAbandonedCount());
                    statistics.setRetryCount(entry.getRetryCount());
                    statistics.setTotalProcessingTime(entry.getTotalProcessingTime());
                    mplStatistics.add(statistics);
                }
            })
        );
        return mplStatistics;
    }

    /**
     * A fetched row whose iFlow and interval are already stored is added to the stored row
     * ("UPDATE"); the window of the new fetch starts at the last processing date, so no message is
     * counted twice. Every other fetched row is new ("INSERT").
     */
    public Map<String, List<MplStatistics>> categorizeMplStatsForUpdateOrInsert(
        List<MplStatistics> fetchedMplStatistics,
        List<MplStatistics> existingMplStatistics,
        LocalDateTime lastProcessingDate,
        TimeUnit timeUnit
    ) {
        // The key leaves out agent and time unit, so stored rows are first filtered to the
        // requested unit; if two stored rows share a key, the later one wins.
        Map<String, MplStatistics> keyToExisting = new HashMap<>();
        for (MplStatistics existing : existingMplStatistics) {
            if (timeUnit.equals(existing.getTimeUnit())) {
                keyToExisting.put(key(existing), existing);
            }
        }
        List<MplStatistics> toUpdate = new ArrayList<>();
        List<MplStatistics> toInsert = new ArrayList<>();
        // Fetched rows are not filtered by unit; each one is looked up among the stored rows of
        // the given unit.
        for (MplStatistics fetched : fetchedMplStatistics) {
            MplStatistics existing = keyToExisting.get(key(fetched));
            // Example, lastProcessingDate 10:30: a fetched hourly row from 10:00 with a stored
            // match is merged, because its interval already held counts from the earlier run; a
            // row from 11:00 goes to INSERT even if a stored row with its key exists.
            boolean intervalHoldsPreviousRun = fetched.getDateRangeFrom().isBefore(lastProcessingDate);
            if (existing != null && intervalHoldsPreviousRun) {
                // Stored rows are changed in place and then returned in the UPDATE list; if two
                // fetched rows match one stored row, both are added to it and it appears twice in
                // UPDATE.
                existing.setCompletedCount(existing.getCompletedCount() + fetched.getCompletedCount());
                existing.setFailedCount(existing.getFailedCount() + fetched.getFailedCount());
                existing.setEscalatedCount(existing.getEscalatedCount() + fetched.getEscalatedCount());
                existing.setCancelledCount(existing.getCancelledCount() + fetched.getCancelledCount());
                existing.setAbandonedCount(existing.getAbandonedCount() + fetched.getAbandonedCount());
                existing.setRetryCount(existing.getRetryCount() + fetched.getRetryCount());
                existing.setTotalProcessingTime(existing.getTotalProcessingTime() + fetched.getTotalProcessingTime());
                toUpdate.add(existing);
            } else {
                toInsert.add(fetched);
            }
        }
        // Both keys are always present, though either list may be empty.
        Map<String, List<MplStatistics>> result = new HashMap<>();
        result.put("UPDATE", toUpdate);
        result.put("INSERT", toInsert);
        return result;
    }

    /**
     * Null fields become the text "null", so rows with the same null fields still match each
     * other.
     */
    private static String key(MplStatistics mplStatistics) {
        return String.join("|",
            Objects.toString(mplStatistics.getIflowName()),
            Objects.toString(mplStatistics.getRuntime()),
            Objects.toString(mplStatistics.getDateRangeFrom()),
            Objects.toString(mplStatistics.getDateRangeTo()));
    }
}

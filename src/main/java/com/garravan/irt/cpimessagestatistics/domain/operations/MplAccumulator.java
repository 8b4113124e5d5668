/*
 * Groups message processing logs by the time intervals their end time falls into, once for each
 * configured unit. A caller first builds reference interval starts with
 * generateIntervalsAfterSpecificTime and takes the ranges from the generate...UnitRange helpers,
 * passes both to the constructor, and then calls accumulateMessageProcessingLogsPerTimeUnit. For
 * each log, intervalStart snaps its UTC end time to a unit boundary, isWithinRange drops intervals
 * older than the unit's range allows, and next gives the exclusive end of the interval key.
 */
package com.garravan.irt.cpimessagestatistics.domain.operations;

import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLog;
import com.garravan.irt.common.model.cpimessagestatistics.MplInterval;
import com.garravan.irt.common.model.enumeration.TimeUnit;
import com.garravan.irt.cpimessagestatistics.constants.MplStatisticsConstants;
import com.garravan.irt.cpimessagestatistics.domain.MplRetrievalExecutionResult;

import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * Sorts message processing logs into the hourly, daily, weekly, monthly and yearly intervals
 * their LogEnd falls into. For each unit but the yearly one only a range of intervals is kept,
 * counted back from the interval that holds the reference time.
 */
public class MplAccumulator {

    /**
     * Number of intervals kept per unit, counting the reference interval itself; YEARLY gets no
     * entry, so its intervals are never cut off.
     */
    private final Map<TimeUnit, Integer> timeUnitToRange = new EnumMap<>(TimeUnit.class);
    /**
     * Decides which units are accumulated at all: a unit missing from this map gets no output,
     * even if it has a range.
     */
    private final Map<TimeUnit, LocalDateTime> timeUnitToReferenceIntervalStart;

    public MplAccumulator(
        int hourlyUnitRange,
        int dailyUnitRange,
        int weeklyUnitRange,
        int monthlyUnitRange,
        Map<TimeUnit, LocalDateTime> timeUnitToReferenceIntervalStart
    ) {
        timeUnitToRange.put(TimeUnit.HOURLY, hourlyUnitRange);
        timeUnitToRange.put(TimeUnit.DAILY, dailyUnitRange);
        timeUnitToRange.put(TimeUnit.WEEKLY, weeklyUnitRange);
        timeUnitToRange.put(TimeUnit.MONTHLY, monthlyUnitRange);
        this.timeUnitToReferenceIntervalStart = timeUnitToReferenceIntervalStart;
    }

    public static int generateHourlyUnitRange() {
        return MplStatisticsConstants.HOURLY_UNIT_RANGE;
    }

    public static int generateDailyUnitRange() {
        return MplStatisticsConstants.DAILY_UNIT_RANGE;
    }

    public static int generateWeeklyUnitRange() {
        return MplStatisticsConstants.WEEKLY_UNIT_RANGE;
    }

    public static int generateMonthlyUnitRange() {
        return MplStatisticsConstants.MONTHLY_UNIT_RANGE;
    }

    /**
     * Start of the interval of each unit that holds the given time.
     */
    public static Map<TimeUnit, LocalDateTime> generateIntervalsAfterSpecificTime(LocalDateTime time) {
        Map<TimeUnit, LocalDateTime> intervalStarts = new EnumMap<>(TimeUnit.class);
        // All five units are filled, so an accumulator built from this map also processes yearly
        // intervals, with no range limit.
        for (TimeUnit timeUnit : List.of(TimeUnit.HOURLY, TimeUnit.DAILY, TimeUnit.WEEKLY, TimeUnit.MONTHLY, TimeUnit.YEARLY)) {
            intervalStarts.put(timeUnit, intervalStart(time, timeUnit));
        }
        return intervalStarts;
    }

    /**
     * Every log with a LogEnd is added to one interval for each unit whose interval is in range,
     * so the same log object can appear under several units; a unit with no logs in range is
     * absent from the result rather than mapped to an empty map.
     */
    public Map<TimeUnit, Map<MplInterval, List<MessageProcessingLog>>> accumulateMessageProcessingLogsPerTimeUnit(
        Queue<MplRetrievalExecutionResult> mplRetrievalExecutionResults
    ) {
        Map<TimeUnit, Map<MplInterval, List<MessageProcessingLog>>> result = new EnumMap<>(TimeUnit.class);
        for (MplRetrievalExecutionResult mplRetrievalExecutionResult : mplRetrievalExecutionResults) {
            for (MessageProcessingLog messageProcessingLog : mplRetrievalExecutionResult.getMessageProcessingLogs()) {
                // A log without an end time cannot be placed in any interval, so it is skipped.
                if (messageProcessingLog.getLogEnd() == null) {
                    continue;
                }
                // Converting to UTC wall-clock time makes interval boundaries UTC hours, days,
                // weeks, months and years, whatever the JVM's default zone is.
                LocalDateTime logEnd = LocalDateTime.ofInstant(messageProcessingLog.getLogEnd().toInstant(), ZoneId.of("UTC"));
                for (Map.Entry<TimeUnit, LocalDateTime> entry : timeUnitToReferenceIntervalStart.entrySet()) {
                    TimeUnit timeUnit = entry.getKey();
                    LocalDateTime start = intervalStart(logEnd, timeUnit);
                    if (!isWithinRange(start, entry.getValue(), timeUnit)) {
                        continue;
                    }
                    MplInterval interval = new MplInterval(start, next(start, timeUnit));
                    // Logs are grouped under equal MplInterval keys, so the grouping relies on
                    // MplInterval's equals and hashCode.
                    result.computeIfAbsent(timeUnit, key -> new HashMap<>())
                        .computeIfAbsent(interval, key -> new ArrayList<>())
                        .add(messageProcessingLog);
                }
            }
        }
        return result;
    }

    /**
     * Only the lower bound is checked, so intervals after the reference interval are kept.
     * Example, HOURLY with range 3 and reference 10:00: the loop steps back twice to 08:00, so an
     * interval starting at 08:00 is kept and one starting at 07:00 is dropped.
     */
    private boolean isWithinRange(LocalDateTime intervalStart, LocalDateTime referenceIntervalStart, TimeUnit timeUnit) {
        Integer range = timeUnitToRange.get(timeUnit);
        // A unit with no range configured, such as YEARLY, has no limit.
        if (range == null) {
            return true;
        }
        LocalDateTime oldestKeptStart = referenceIntervalStart;
        // The loop starts at 1 because the reference interval counts as the first; a range of 0 or
        // 1 keeps only the reference interval and later ones.
        for (int i = 1; i < range; i++) {
            oldestKeptStart = previous(oldestKeptStart, timeUnit);
        }
        return !intervalStart.isBefore(oldestKeptStart);
    }

    private static LocalDateTime intervalStart(LocalDateTime time, TimeUnit timeUnit) {
        return switch (timeUnit) {
            case HOURLY -> time.truncatedTo(ChronoUnit.HOURS);
            case DAILY -> time.truncatedTo(ChronoUnit.DAYS);
            // Weeks start on Monday at midnight: a Wednesday at 14:30 maps to the Monday before at
            // 00:00, and a Monday maps to itself.
            case WEEKLY -> time.truncatedTo(ChronoUnit.DAYS).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
            // For example, the 17th at 09:45 maps to the 1st of that month at 00:00.
            case MONTHLY -> time.truncatedTo(ChronoUnit.DAYS).withDayOfMonth(1);
            case YEARLY -> time.truncatedTo(ChronoUnit.DAYS).withDayOfYear(1);
            default -> throw new IllegalArgumentException("Unsupported statistics time unit " + timeUnit);
        };
    }

    /**
     * Gives the exclusive end of the interval; plusMonths from the 1st always lands on the next
     * 1st.
     */
    private static LocalDateTime next(LocalDateTime intervalStart, TimeUnit timeUnit) {
        return switch (timeUnit) {
            case HOURLY -> intervalStart.plusHours(1);
            case DAILY -> intervalStart.plusDays(1);
            case WEEKLY -> intervalStart.plusWeeks(1);
            case MONTHLY -> intervalStart.plusMonths(1);
            case YEARLY -> intervalStart.plusYears(1);
            default -> throw new IllegalArgumentException("Unsupported statistics time unit " + timeUnit);
        };
    }

    /**
     * Only isWithinRange calls this, to step back one whole interval from an interval start.
     */
    private static LocalDateTime previous(LocalDateTime intervalStart, TimeUnit timeUnit) {
        return switch (timeUnit) {
            case HOURLY -> intervalStart.minusHours(1);
            case DAILY -> intervalStart.minusDays(1);
            case WEEKLY -> intervalStart.minusWeeks(1);
            case MONTHLY -> intervalStart.minusMonths(1);
            case YEARLY -> intervalStart.minusYears(1);
            default -> throw new IllegalArgumentException("Unsupported statistics time unit " + timeUnit);
        };
    }
}

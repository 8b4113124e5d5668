package com.garravan.irt.common.model.enumeration;

import java.time.Duration;
import java.util.Date;

public enum MessageMonitorFilterPeriod {

    PAST_MINUTE(Duration.ofMinutes(1)),
    PAST_HOUR(Duration.ofHours(1)),
    PAST_24_HOURS(Duration.ofHours(24)),
    PAST_WEEK(Duration.ofDays(7)),
    PAST_MONTH(Duration.ofDays(30));

    private final Duration duration;

    MessageMonitorFilterPeriod(Duration duration) {
        this.duration = duration;
    }

    /**
     * Start of the period that ends at toDate; the value is the constant's name as stored with the
     * filter.
     */
    public static Date getDateByValue(String value, Date toDate) {
        // PAST_HOUR with toDate 12:00 gives 11:00. PAST_MONTH is always 30 days. An unknown name
        // makes valueOf throw IllegalArgumentException.
        return new Date(toDate.getTime() - valueOf(value).duration.toMillis());
    }
}

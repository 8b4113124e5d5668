package com.garravan.irt.cpimessagestatistics.constants;

import java.util.TimeZone;

import org.apache.commons.lang3.time.FastDateFormat;

public final class MplStatisticsConstants {

    // OData "datetime'...'" literals of the message processing log filters are UTC.
    public static final FastDateFormat DATE_FORMAT_FOR_CPI_MSGS_RETRIEVAL =
        FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss", TimeZone.getTimeZone("UTC"));

    // Number of intervals of each unit, counted back from the newest, that statistics are kept for.
    public static final int HOURLY_UNIT_RANGE = 48;
    /**
     * Worked spans: 48 hourly intervals are two days, and 24 monthly intervals are two years.
     */
    public static final int DAILY_UNIT_RANGE = 62;
    public static final int WEEKLY_UNIT_RANGE = 53;
    public static final int MONTHLY_UNIT_RANGE = 24;

    /**
     * This is the number of message processing logs requested per page when they are fetched.
     */
    public static final int MPL_RETRIEVAL_PAGE_SIZE = 1000;

    private MplStatisticsConstants() {
    }
}

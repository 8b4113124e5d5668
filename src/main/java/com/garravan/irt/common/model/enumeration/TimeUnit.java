package com.garravan.irt.common.model.enumeration;

/**
 * The intervals message processing statistics are counted in.
 */
public enum TimeUnit {

    /**
     * Same simple name as java.util.concurrent.TimeUnit, so check imports.
     */
    HOURLY,
    DAILY,
    WEEKLY,
    MONTHLY,
    YEARLY
}

package com.garravan.irt.common.model.supporttool;

/**
 * One alert per violating metric value, or one alert for all violations found in one polling
 * interval.
 */
public enum ThresholdStrategy {
    /**
     * E.g. three violating values give three alerts with this constant and one with the next.
     */
    ALERT_PER_METRIC,
    ALERT_PER_SUPPORT_TOOL_INTERVAL
}

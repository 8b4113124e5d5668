/*
 * The three values an alert's handling status can take.
 */
package com.garravan.irt.common.model.supporttool;

public enum AlertStatus {
    NEW,
    IN_PROGRESS,
    RESOLVED
}

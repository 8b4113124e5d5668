/*
 * Categories of events: PI module management and scenario logging updates.
 */
package com.garravan.irt.common.model.enumeration;

public enum EventType {

    PI_MODULE_MANAGEMENT,
    PI_SCENARIO_LOGGING_CONFIGURATION_UPDATE
}

/*
 * Names of recorded events: create, change and delete, plus module and logging changes.
 */
package com.garravan.irt.common.model.enumeration;

public enum EventName {

    BI_AND_AM_LOGGING_ENABLED,
    CHANGED,
    CREATED,
    DELETED,
    GARRAVAN_AGENT_MODULE_ADDED,
    GARRAVAN_AGENT_MODULE_REMOVED,
    SAP_LOG_MODULE_ADDED,
    SAP_LOG_MODULE_REMOVED
}

/*
 * Severity levels for events; INFO is the only level defined.
 */
package com.garravan.irt.common.model.enumeration;

public enum EventLevel {

    INFO
}

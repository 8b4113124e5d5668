/*
 * Whether the message monitor filter covers all artifacts or only selected ones.
 */
package com.garravan.irt.common.model.enumeration;

public enum MessageMonitorFilterStrategy {

    ALL_ARTIFACTS,
    SELECTED_ARTIFACTS
}

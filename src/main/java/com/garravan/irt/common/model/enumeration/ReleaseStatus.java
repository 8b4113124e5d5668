/*
 * Release states of an item: DRAFT or RELEASED.
 */
package com.garravan.irt.common.model.enumeration;

public enum ReleaseStatus {

    DRAFT,
    RELEASED
}

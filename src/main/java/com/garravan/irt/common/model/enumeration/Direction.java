/*
 * Inbound or outbound direction, as two plain enum constants.
 */
package com.garravan.irt.common.model.enumeration;

public enum Direction {

    INBOUND,
    OUTBOUND
}

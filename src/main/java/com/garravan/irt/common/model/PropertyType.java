/*
 * Tells traced message headers apart from exchange properties of a message.
 */
package com.garravan.irt.common.model;

public enum PropertyType {

    TRACE_MESSAGE_HEADER,
    TRACE_MESSAGE_EXCHANGE
}

/*
 * The two directions a channel can have: sender or receiver.
 */
package com.garravan.irt.common.model.enumeration;

public enum ChannelDirection {

    SENDER,
    RECEIVER
}

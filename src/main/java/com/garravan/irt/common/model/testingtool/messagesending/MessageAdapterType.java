package com.garravan.irt.common.model.testingtool.messagesending;

import lombok.Getter;

/**
 * The sender adapter through which a message is sent into an iFlow; the technical name is the
 * component type of the iFlow's sender channel.
 */
@Getter
public enum MessageAdapterType {
    HTTPS("HTTPS"),
    SOAP("SOAP"),
    PROCESS_DIRECT("ProcessDirect"),
    IDOC("IDOC"),
    JMS("JMS"),
    XI("XI");

    /**
     * Matches the constant name except for ProcessDirect; compare channel types to this, not
     * name().
     */
    private final String technicalName;

    MessageAdapterType(String technicalName) {
        this.technicalName = technicalName;
    }
}

package com.garravan.irt.common.model.enumeration;

/**
 * Where the messages of a PI system are read from when recording and testing.
 */
public enum ProMessagesRetrievingWay {

    PI_MESSAGE_LOG,
    AGENT_COMPONENT,
    SAP_LOG_MODULE;

    /**
     * Only SAP_LOG_MODULE gives true.
     */
    public boolean isSapLogModule() {
        return this == SAP_LOG_MODULE;
    }
}

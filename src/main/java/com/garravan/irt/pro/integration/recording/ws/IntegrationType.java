package com.garravan.irt.pro.integration.recording.ws;

/**
 * How the agent component on the PI/PO system hands recorded messages to the program.
 */
public enum IntegrationType {

    /**
     * RecordingClient sends the constant's name verbatim, so renaming a constant changes the
     * request.
     */
    JMS,
    WS_POLLING,
    NONE
}

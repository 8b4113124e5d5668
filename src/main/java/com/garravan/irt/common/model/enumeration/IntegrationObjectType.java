/*
 * Integration object kinds, each with a full title and a short title for compact display.
 * Platform.identifyPlatformByObjectType maps the first four kinds to PRO.
 */
package com.garravan.irt.common.model.enumeration;

import lombok.Getter;

@Getter
public enum IntegrationObjectType {

    ICO("Integrated Configuration", "ICO"),
    SENDER_AGREEMENT("Sender Agreement", "SA"),
    RECEIVER_AGREEMENT("Receiver Agreement", "RA"),
    RECEIVER_DETERMINATION("Receiver Determination", "RD"),
    IFLOW("Integration Flow", "IFlow"),
    CHAIN("IFlow Chain", "Chain"),
    B2B_SCENARIO("B2B Scenario", "B2B"),
    API_PROXY("API Proxy", "API Proxy"),
    EVENT_MESH("Event Mesh", "Event Mesh");

    private final String title;

    private final String shortTitle;

    IntegrationObjectType(String title, String shortTitle) {
        this.title = title;
        this.shortTitle = shortTitle;
    }

    /**
     * Objects whose messages run through Cloud Integration iFlows, so run steps can be selected.
     */
    public boolean isCpiIFlowRelated() {
        // True only for IFLOW, CHAIN and EVENT_MESH, so B2B_SCENARIO and API_PROXY give false.
        return this == IFLOW || this == CHAIN || this == EVENT_MESH;
    }
}

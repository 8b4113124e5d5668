package com.garravan.irt.testing.api.scenariopreparation;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One change of the PI test scenario of an integration object: a module added to or removed from
 * a channel, or logging switched on.
 */
@Getter
@Setter
@ToString
public class ScenarioUpdateRequest implements Serializable {

    private String agentId;

    private String integrationObjectId;

    private String channelId;

    private OperationType operationType;

    /**
     * Each operation carries a readable title, read through the generated getter. Code that tells
     * operations apart should compare the constants, since a title is only display text.
     */
    @Getter
    public enum OperationType {
        GARRAVAN_MODULE_ADDED("Garravan module was added"),
        GARRAVAN_MODULE_REMOVED("Garravan module was removed"),
        SAP_LOG_MODULE_ADDED("SAP log module was added"),
        SAP_LOG_MODULE_REMOVED("SAP log module was removed"),
        BI_AND_AM_LOGGING_ENABLED("BI and AM logging was enabled");

        private final String title;

        OperationType(String title) {
            this.title = title;
        }
    }
}

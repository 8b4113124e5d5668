package com.garravan.irt.common.model.enumeration;

import lombok.Getter;

/**
 * The titles are the values of the irt.deployment-type setting.
 */
@Getter
public enum DeploymentType {

    /**
     * Compare the setting with title, not the constant name, e.g. "on-premise".
     */
    CLOUD("cloud"),
    ON_PREMISE("on-premise");

    private final String title;

    DeploymentType(String title) {
        this.title = title;
    }
}

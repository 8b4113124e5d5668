package com.garravan.irt.common.model.enumeration;

import lombok.Getter;

/**
 * The names are the role names granted to users (without Spring's ROLE_ prefix).
 */
@Getter
public enum UserRole {

    IRT_ADMIN("IRTAdmin"),
    IRT_CONFIGURATOR("IRTConfigurator"),
    GARRAVAN_MESSAGE_MONITORING_OPERATOR("GarravanMessageMonitoringOperator");

    /**
     * Lombok generates getName(), which returns "IRTAdmin", while the enum's own name() returns
     * "IRT_ADMIN".
     */
    private final String name;

    UserRole(String name) {
        this.name = name;
    }
}

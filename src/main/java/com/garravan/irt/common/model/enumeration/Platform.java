/*
 * Platforms the tool works with, plus helpers that list which platforms each feature supports and
 * derive a platform from an integration object type. PRO is the PI platform, as isPi shows.
 */
package com.garravan.irt.common.model.enumeration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum Platform {

    PRO,
    CPI,
    API_MANAGEMENT,
    API_HUB;

    public boolean isPi() {
        return this == PRO;
    }

    public boolean isCpi() {
        return this == CPI;
    }

    /**
     * Each helper returns a new ArrayList, so callers may change the list without affecting later
     * calls.
     */
    public static List<Platform> getAvailablePlatformsForCttSynchronization() {
        return new ArrayList<>(Arrays.asList(PRO, CPI, API_MANAGEMENT, API_HUB));
    }

    public static List<Platform> getAvailablePlatformsForWsPolling() {
        return new ArrayList<>(Arrays.asList(PRO, CPI));
    }

    public static List<Platform> getAvailablePlatformsForCreatingAndTestingIntegrationObjects() {
        return new ArrayList<>(Arrays.asList(PRO, CPI, API_MANAGEMENT));
    }

    /**
     * Any type not named falls to CPI, so IFLOW, CHAIN, B2B_SCENARIO and EVENT_MESH give CPI; a
     * null type throws NullPointerException.
     */
    public static Platform identifyPlatformByObjectType(IntegrationObjectType objectType) {
        return switch (objectType) {
            case ICO, SENDER_AGREEMENT, RECEIVER_AGREEMENT, RECEIVER_DETERMINATION -> PRO;
            case API_PROXY -> API_MANAGEMENT;
            default -> CPI;
        };
    }
}

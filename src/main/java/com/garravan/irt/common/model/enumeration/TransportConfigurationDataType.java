/*
 * Lists the kinds of transport configuration data and maps each one to the tracked object type it
 * is stored under.
 */
package com.garravan.irt.common.model.enumeration;

public enum TransportConfigurationDataType {

    CPI_IFLOW_TRANSPORT_CONFIGURATION_DATA,
    PRO_CHANNEL_TRANSPORT_CONFIGURATION_DATA,
    PRO_ICO_TRANSPORT_CONFIGURATION_DATA,
    API_PROXY_TRANSPORT_CONFIGURATION_DATA;

    /**
     * The tracked object type under which configurations of this data type are stored.
     */
    public static TrackedObjectType toTrackedObjectType(TransportConfigurationDataType type) {
        // The switch expression is exhaustive, so a new constant won't compile until it gets a
        // mapping.
        return switch (type) {
            case CPI_IFLOW_TRANSPORT_CONFIGURATION_DATA -> TrackedObjectType.CPI_TRANSPORT_CONFIGURATION;
            // Channel data and ICO data share one tracked object type, so the mapping can't be
            // reversed to tell them apart.
            case PRO_CHANNEL_TRANSPORT_CONFIGURATION_DATA, PRO_ICO_TRANSPORT_CONFIGURATION_DATA -> TrackedObjectType.PRO_TRANSPORT_CONFIGURATION;
            case API_PROXY_TRANSPORT_CONFIGURATION_DATA -> TrackedObjectType.API_MANAGEMENT_TRANSPORT_CONFIGURATION;
        };
    }
}

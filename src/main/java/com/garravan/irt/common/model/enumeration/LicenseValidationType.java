/*
 * License checks to run; the two ticket types map to the standard checks.
 */
package com.garravan.irt.common.model.enumeration;

public enum LicenseValidationType {

    STANDARD_DEVELOPMENT,
    STANDARD_MIGRATION,
    PI_TO_CPI_MIGRATION_B2B_PROFILE;

    /**
     * Never returns PI_TO_CPI_MIGRATION_B2B_PROFILE; a null ticketType throws NullPointerException
     * from the switch.
     */
    public static LicenseValidationType fromTicketType(TicketType ticketType) {
        return switch (ticketType) {
            case DEVELOPMENT -> STANDARD_DEVELOPMENT;
            case MIGRATION -> STANDARD_MIGRATION;
        };
    }
}

/*
 * Lifecycle states a ticket can be in, from PREPARED to MIGRATED.
 */
package com.garravan.irt.common.model.enumeration;

public enum TicketStatus {

    PREPARED,
    IN_DEVELOPMENT,
    IN_TRANSPORT,
    COMPLETED,
    CANCELED,
    MIGRATED
}

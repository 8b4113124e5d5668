package com.garravan.irt.devops.ticket.dto;

/**
 * The status change a user asks for on a ticket: back to development, on to the next stage
 * (resolve), or cancellation.
 */
public enum TicketTransition {
    /**
     * The move-to-prev-stage endpoint uses this value when it checks batch grouping.
     */
    TO_DEVELOPMENT,
    RESOLVE,
    CANCEL
}

package com.garravan.irt.devops.ticket.dto.response;

import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.devops.ticket.dto.TicketTransition;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A ticket the user may include in a batch transition, with the transition that applies to it and
 * whether a transport of it is still in progress.
 */
@Getter
@AllArgsConstructor
public class TicketDtoForTicketTransitionSelection implements Serializable {

    private final Ticket ticket;
    /**
     * Entries gathered for a multi-item request can carry different transitions in the same
     * selection list.
     */
    private final TicketTransition ticketTransition;
    private final boolean transportInProgress;
}

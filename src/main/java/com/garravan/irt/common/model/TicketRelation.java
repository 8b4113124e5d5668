/*
 * Holds both ticket ids plus the tickets themselves when loaded; Ticket reads these in both
 * directions to build its dependency lists.
 */
package com.garravan.irt.common.model;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The first ticket depends on the second one.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(of = {"firstTicketId", "secondTicketId"})
public class TicketRelation {

    private String firstTicketId;

    private String secondTicketId;

    private Ticket firstTicket;

    private Ticket secondTicket;
}

/*
 * Lists the tickets offered for a batch transition, each with its applicable transition and
 * transport-in-progress flag.
 */
package com.garravan.irt.devops.ticket.dto.response;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class GetTicketsForTicketTransitionSelectionResponse implements Serializable {

    private final List<TicketDtoForTicketTransitionSelection> tickets;
}

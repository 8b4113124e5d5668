package com.garravan.irt.common.model.transport;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Ties a transport to a ticket by their ids only.
 */
@Getter
@Setter
@ToString
public class TransportToTicketLink {

    private String transportId;

    private String ticketId;
}

/*
 * Wraps the full Ticket model sent by an update call.
 */
package com.garravan.irt.common.dto.request;

import com.garravan.irt.common.model.Ticket;

import lombok.Data;

@Data
public class UpdateTicketRequest {

    private Ticket ticket;
}

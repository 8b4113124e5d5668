/*
 * A ticket id and the ids of the alerts to attach to it.
 */
package com.garravan.irt.common.dto.request;

import java.util.List;

import lombok.Data;

@Data
public class AttachAlertsToTicketRequest {

    private String ticketId;
    private List<String> alertIds;
}

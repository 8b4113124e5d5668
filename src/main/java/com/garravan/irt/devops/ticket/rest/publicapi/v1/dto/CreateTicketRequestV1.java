package com.garravan.irt.devops.ticket.rest.publicapi.v1.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * Public API request for a development ticket on a landscape with the given objects.
 */
@Data
public class CreateTicketRequestV1 implements Serializable {

    private String name;
    private String description;
    private String assigneeEmail;
    private String externalTicketId;
    private String externalTicketLink;
    private String releaseId;
    private String landscapeId;
    /**
     * TicketStructMapperV1 hands these over unchanged as the internal request's CttPro object ids.
     */
    private List<String> trackedObjectIds;
}

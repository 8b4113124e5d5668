package com.garravan.irt.devops.ticket.rest.publicapi.v1.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * Public API request for a development ticket that names the landscape and the objects of its
 * source system instead of giving ids.
 */
@Data
public class CreateTicketRequestByNamesV1 implements Serializable {

    private String name;
    private String description;
    private String assigneeEmail;
    private String externalTicketId;
    private String externalTicketLink;
    private String releaseId;
    private String landscapeName;
    /**
     * The objects are looked up by name in the source system of the landscape given by
     * landscapeName, not by id.
     */
    private List<String> trackedObjectNames;
}

/*
 * Converts a public API create request into the internal CreateTicketRequest by copying fields one
 * by one. The mapper holds no state, so the one shared instance serves every caller.
 */
package com.garravan.irt.devops.ticket.rest.publicapi.v1.dto;

import com.garravan.irt.common.dto.request.CreateTicketRequest;
import com.garravan.irt.common.model.enumeration.TicketType;

/**
 * Maps the public API v1 ticket structures onto the internal requests.
 */
public final class TicketStructMapperV1 {

    public static final TicketStructMapperV1 INSTANCE = new TicketStructMapperV1();

    private TicketStructMapperV1() {
    }

    public CreateTicketRequest createTicketRequestV1ToCreateTicketRequest(CreateTicketRequestV1 createTicketRequestV1) {
        CreateTicketRequest createTicketRequest = new CreateTicketRequest();
        createTicketRequest.setName(createTicketRequestV1.getName());
        // The public description becomes the internal description log.
        createTicketRequest.setDescriptionLog(createTicketRequestV1.getDescription());
        createTicketRequest.setAssigneeEmail(createTicketRequestV1.getAssigneeEmail());
        createTicketRequest.setExternalTicketId(createTicketRequestV1.getExternalTicketId());
        createTicketRequest.setExternalTicketLink(createTicketRequestV1.getExternalTicketLink());
        createTicketRequest.setReleaseId(createTicketRequestV1.getReleaseId());
        // Every ticket created through this mapping is a development ticket, so the given
        // landscape becomes its target landscape.
        createTicketRequest.setTicketType(TicketType.DEVELOPMENT);
        createTicketRequest.setTargetLandscapeId(createTicketRequestV1.getLandscapeId());
        // The tracked object ids are handed over as given, with no lookup or filtering.
        createTicketRequest.setCttProObjectIds(createTicketRequestV1.getTrackedObjectIds());
        return createTicketRequest;
    }
}

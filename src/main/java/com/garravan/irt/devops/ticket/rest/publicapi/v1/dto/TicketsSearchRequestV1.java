/*
 * Public API ticket search request whose four filter lists, any of which may be null, are copied
 * onto search criteria scoped to the caller's organization.
 */
package com.garravan.irt.devops.ticket.rest.publicapi.v1.dto;

import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.model.enumeration.TicketStatus;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class TicketsSearchRequestV1 implements Serializable {

    private List<String> ticketIds;
    private List<String> landscapeIds;
    private List<String> testingTemplateIds;
    private List<TicketStatus> ticketStatuses;

    /**
     * The organization comes from the caller, not the request. A null list is passed on as null,
     * and the criteria decide how it is treated.
     */
    public TicketSearchCriteria toTicketSearchCriteria(String organizationId) {
        TicketSearchCriteria ticketSearchCriteria = new TicketSearchCriteria(organizationId);
        ticketSearchCriteria.setTicketIds(ticketIds);
        ticketSearchCriteria.setLandscapeIds(landscapeIds);
        ticketSearchCriteria.setTestingTemplateIds(testingTemplateIds);
        ticketSearchCriteria.setTicketStatuses(ticketStatuses);
        return ticketSearchCriteria;
    }
}

/*
 * Carries the client's ticket list filter, with name, types, statuses, landscape, paging and
 * sorting. It is copied field by field into a TicketFilter for the given organization.
 */
package com.garravan.irt.devops.ticket.rest.request;

import com.garravan.irt.common.dto.filter.SortEntity;
import com.garravan.irt.common.dto.filter.TicketFilter;
import com.garravan.irt.common.model.enumeration.TicketStatus;
import com.garravan.irt.common.model.enumeration.TicketType;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * Filter of the ticket list as the client sends it; the organization is added from the current
 * user.
 */
@Data
public class TicketFilterRequest implements Serializable {

    private String name;
    private List<TicketType> ticketTypes;
    private List<TicketStatus> statuses;
    private String landscapeId;
    /**
     * Paging values are Integers, so they are null when the client leaves them out.
     */
    private Integer countOfObjectsOnPage;
    private Integer countOfSkippedObjects;
    private List<SortEntity> sortEntities;

    public TicketFilter toTicketFilter(String organizationId) {
        TicketFilter ticketFilter = new TicketFilter(organizationId);
        ticketFilter.setName(name);
        ticketFilter.setTicketTypes(ticketTypes);
        ticketFilter.setStatuses(statuses);
        ticketFilter.setLandscapeId(landscapeId);
        ticketFilter.setCountOfObjectsOnPage(countOfObjectsOnPage);
        ticketFilter.setCountOfSkippedObjects(countOfSkippedObjects);
        ticketFilter.setSortEntities(sortEntities);
        // Runs after every field is set, so any sort column check happens while converting, before
        // a search uses the filter.
        ticketFilter.validateSortEntitiesColumnNames();
        return ticketFilter;
    }
}

/*
 * Holds the search criteria for tickets of one organization, by ticket ids, landscape ids, testing
 * template ids and statuses. They are built either with the public constructor and setters or with
 * builder(String), which returns the generated builder with the organization id already filled in.
 */
package com.garravan.irt.common.dto.criteria;

import com.garravan.irt.common.model.enumeration.TicketStatus;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class TicketSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> ticketIds;
    private List<String> landscapeIds;
    private List<String> testingTemplateIds;
    private List<TicketStatus> ticketStatuses;

    public TicketSearchCriteria(String organizationId) {
        super(organizationId);
    }

    /**
     * Reached through builder(String), so that no criteria are built without an organization.
     */
    @Builder(builderMethodName = "hiddenBuilder")
    private TicketSearchCriteria(
        String organizationId,
        List<String> ticketIds,
        List<String> landscapeIds,
        List<String> testingTemplateIds,
        List<TicketStatus> ticketStatuses
    ) {
        // The organization goes to the superclass constructor first, as Java requires, and the
        // four lists are then kept as the very references the builder was given.
        super(organizationId);
        this.ticketIds = ticketIds;
        this.landscapeIds = landscapeIds;
        this.testingTemplateIds = testingTemplateIds;
        this.ticketStatuses = ticketStatuses;
    }

    public static TicketSearchCriteriaBuilder builder(String organizationId) {
        return hiddenBuilder().organizationId(organizationId);
    }
}

/*
 * Holds the paging filter for tickets of one organization, by name, ticket types, statuses and
 * landscape, with three loading flags. Sorting is limited to the four listed columns.
 */
package com.garravan.irt.common.dto.filter;

import com.garravan.irt.common.model.enumeration.TicketStatus;
import com.garravan.irt.common.model.enumeration.TicketType;

import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
public class TicketFilter extends AbstractEntityFilter {

    private static final Set<String> SORTABLE_COLUMN_NAMES = Set.of("NAME", "STATUS", "TICKET_TYPE", "CREATION_DATE");

    private String name;
    private List<TicketType> ticketTypes;
    private List<TicketStatus> statuses;
    private String landscapeId;
    /**
     * The three init flags start true in every constructor, since field initializers run in each.
     */
    private boolean initTags = true;
    private boolean initReleases = true;
    private boolean initLastTestingTemplateRun = true;

    public TicketFilter(String organizationId) {
        super(organizationId);
    }

    public void wrapParams() {
        // Only name is wrapped for LIKE; landscapeId and the lists are left as given.
        name = wrapForLike(name);
    }

    @Override
    protected Set<String> getSortableColumnNames() {
        return SORTABLE_COLUMN_NAMES;
    }
}

/*
 * Holds the paging filter for integration objects of one agent within one organization. Its entity
 * title becomes a LIKE pattern through wrapParams, and sorting is limited to the title, object
 * type and creation date columns.
 */
package com.garravan.irt.common.dto.filter;

import com.garravan.irt.common.model.enumeration.IntegrationObjectType;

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
public class IntegrationObjectFilter extends AbstractEntityFilter {

    private static final Set<String> SORTABLE_COLUMN_NAMES = Set.of("ENTITY_TITLE", "OBJECT_TYPE", "CREATION_DATE");

    private String agentId;
    private String entityTitle;
    private List<IntegrationObjectType> objectTypes;
    private Boolean deleted;

    public IntegrationObjectFilter(String organizationId, String agentId) {
        super(organizationId);
        // The no-argument constructor leaves agentId and organizationId null; only this
        // constructor or the setters fill them.
        this.agentId = agentId;
    }

    public void wrapParams() {
        entityTitle = wrapForLike(entityTitle);
    }

    @Override
    protected Set<String> getSortableColumnNames() {
        return SORTABLE_COLUMN_NAMES;
    }
}

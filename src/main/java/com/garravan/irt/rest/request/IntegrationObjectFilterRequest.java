/*
 * Turns the UI's list request into an IntegrationObjectFilter for one organization. It copies the
 * filter fields as they are and converts the 1-based page number into a count of objects to skip.
 */
package com.garravan.irt.rest.request;

import com.garravan.irt.common.dto.filter.IntegrationObjectFilter;
import com.garravan.irt.common.dto.filter.SortEntity;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * One page of the integration objects list as the UI asks for it; pages start at 1.
 */
@Data
public class IntegrationObjectFilterRequest {

    private String agentId;
    private String entityTitle;
    private List<IntegrationObjectType> objectTypes;
    private Boolean deleted;
    private int currentPage = 1;
    private int countOfObjectsOnPage;
    private List<SortEntity> sortEntities;

    public IntegrationObjectFilter toIntegrationObjectFilter(String organizationId) {
        IntegrationObjectFilter integrationObjectFilter = new IntegrationObjectFilter(organizationId, agentId);
        integrationObjectFilter.setEntityTitle(entityTitle);
        integrationObjectFilter.setObjectTypes(objectTypes);
        integrationObjectFilter.setDeleted(deleted);
        integrationObjectFilter.setCountOfObjectsOnPage(countOfObjectsOnPage);
        // A page below 1, such as 0 or a negative number, counts as page 1, so the skip never goes
        // negative. For example, page 3 with 20 objects per page skips (3 - 1) * 20 = 40 objects.
        integrationObjectFilter.setCountOfSkippedObjects((Math.max(currentPage, 1) - 1) * countOfObjectsOnPage);
        // A null sort list becomes an empty list. Otherwise the list is copied, so later changes
        // to the request's list do not reach the filter.
        integrationObjectFilter.setSortEntities(sortEntities == null ? new ArrayList<>() : new ArrayList<>(sortEntities));
        return integrationObjectFilter;
    }
}

/*
 * Carries one page of the alerts list as the UI asks for it and turns it into an AlertFilter
 * scoped to an organization. The page number becomes a skip count, the sort list is copied, and
 * the status, type, correlation and changed-by fields are passed on as they are.
 */
package com.garravan.irt.common.dto.request;

import com.garravan.irt.common.dto.filter.AlertFilter;
import com.garravan.irt.common.dto.filter.SortEntity;
import com.garravan.irt.common.model.supporttool.AlertStatus;
import com.garravan.irt.common.model.supporttool.AlertType;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * One page of the alerts list as the UI asks for it; pages start at 1.
 */
@Data
public class AlertFilterRequest {

    private int currentPage = 1;
    private int countOfObjectsOnPage;
    private List<SortEntity> sortEntities;
    private List<AlertStatus> statuses;
    private List<AlertType> types;
    private String correlationId;
    private String changedBy;

    public AlertFilter toAlertFilter(String organizationId) {
        AlertFilter alertFilter = new AlertFilter(organizationId);
        alertFilter.setCountOfObjectsOnPage(countOfObjectsOnPage);
        // Pages below 1 count as page 1. For example, currentPage 3 with 20 per page skips (3 - 1)
        // * 20 = 40 objects, while currentPage 0 or -2 skips 0.
        alertFilter.setCountOfSkippedObjects((Math.max(currentPage, 1) - 1) * countOfObjectsOnPage);
        // A null sort list becomes an empty list; otherwise the filter gets its own ArrayList copy
        // of the entries.
        alertFilter.setSortEntities(sortEntities == null ? new ArrayList<>() : new ArrayList<>(sortEntities));
        alertFilter.setStatuses(statuses);
        alertFilter.setTypes(types);
        alertFilter.setCorrelationId(correlationId);
        alertFilter.setChangedBy(changedBy);
        return alertFilter;
    }
}

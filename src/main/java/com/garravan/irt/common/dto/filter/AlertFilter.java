/*
 * Holds the paging filter for alerts of one organization, by status, type, correlation id and
 * changer. Only the five listed column names pass the inherited sort check, and wrapParams turns
 * the two text fields into LIKE patterns.
 */
package com.garravan.irt.common.dto.filter;

import com.garravan.irt.common.model.supporttool.AlertStatus;
import com.garravan.irt.common.model.supporttool.AlertType;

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
public class AlertFilter extends AbstractEntityFilter {

    private static final Set<String> SORTABLE_COLUMN_NAMES = Set.of("ALERT_TIME", "STATUS", "TYPE", "CORRELATION_ID", "CHANGED_DATE");

    private List<AlertStatus> statuses;
    private List<AlertType> types;
    private String correlationId;
    private String changedBy;

    public AlertFilter(String organizationId) {
        super(organizationId);
    }

    /**
     * Calling it twice gives the same result, because a wrapped value contains a percent sign and
     * is then returned as is; for example, " ab " becomes "%ab%".
     */
    public void wrapParams() {
        correlationId = wrapForLike(correlationId);
        changedBy = wrapForLike(changedBy);
    }

    @Override
    protected Set<String> getSortableColumnNames() {
        return SORTABLE_COLUMN_NAMES;
    }
}

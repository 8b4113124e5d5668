/*
 * Filter for monitored message searches: the paging and sort fields of AbstractEntityFilter plus
 * an agent id.
 */
package com.garravan.irt.monitoring.dto;

import com.garravan.irt.common.dto.filter.AbstractEntityFilter;

import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
public class MonitoredMessageFilter extends AbstractEntityFilter {

    /**
     * Set.of makes this an immutable set of exactly these two column names.
     */
    private static final Set<String> SORTABLE_COLUMN_NAMES = Set.of("REGISTRATION_DATE", "POST_PROCESSING_STATUS");

    private String agentId;

    @Override
    protected Set<String> getSortableColumnNames() {
        return SORTABLE_COLUMN_NAMES;
    }
}

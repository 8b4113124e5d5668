/*
 * Holds the paging filter for the results of one test run in one organization, by status. Sorting
 * is limited to ORDER_NUMBER, STATUS and CREATION_DATE.
 */
package com.garravan.irt.common.dto.filter;

import com.garravan.irt.common.model.enumeration.TestRunResultStatus;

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
public class TestRunResultFilter extends AbstractEntityFilter {

    private static final Set<String> SORTABLE_COLUMN_NAMES = Set.of("ORDER_NUMBER", "STATUS", "CREATION_DATE");

    private String testRunId;
    private List<TestRunResultStatus> statuses;

    public TestRunResultFilter(String organizationId) {
        super(organizationId);
    }

    @Override
    protected Set<String> getSortableColumnNames() {
        return SORTABLE_COLUMN_NAMES;
    }
}

/*
 * Holds the paging filter for test runs of one organization, by test case ids, testing template
 * ids, statuses and a start date range. copyTestRunFilter makes an independent copy of the paging
 * values and lists, and sorting is limited to START_DATE, END_DATE, STATUS and NAME.
 */
package com.garravan.irt.common.dto.filter;

import com.garravan.irt.common.model.enumeration.TestRunStatus;

import java.util.ArrayList;
import java.util.Date;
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
public class TestRunFilter extends AbstractEntityFilter {

    private static final Set<String> SORTABLE_COLUMN_NAMES = Set.of("START_DATE", "END_DATE", "STATUS", "NAME");

    private List<String> testCaseIds;
    private List<String> testingTemplateIds;
    private List<TestRunStatus> statuses;
    private Date fromStartDate;
    private Date toStartDate;

    public TestRunFilter(String organizationId) {
        super(organizationId);
    }

    /**
     * The lists are copied, so the copy's lists can be replaced or cut without touching the
     * original.
     */
    public static TestRunFilter copyTestRunFilter(TestRunFilter testRunFilter) {
        TestRunFilter copy = new TestRunFilter(testRunFilter.getOrganizationId());
        copy.setCountOfObjectsOnPage(testRunFilter.getCountOfObjectsOnPage());
        copy.setCountOfSkippedObjects(testRunFilter.getCountOfSkippedObjects());
        // getSortEntities creates an empty list when none is set, so no null check is needed,
        // though it also leaves the source holding that empty list. The SortEntity items are
        // shared, so changing one's direction changes it in both filters.
        copy.setSortEntities(new ArrayList<>(testRunFilter.getSortEntities()));
        copy.setTestCaseIds(testRunFilter.getTestCaseIds() == null ? null : new ArrayList<>(testRunFilter.getTestCaseIds()));
        copy.setTestingTemplateIds(testRunFilter.getTestingTemplateIds() == null ? null : new ArrayList<>(testRunFilter.getTestingTemplateIds()));
        copy.setStatuses(testRunFilter.getStatuses() == null ? null : new ArrayList<>(testRunFilter.getStatuses()));
        // Date objects are shared, not cloned, so mutating one affects both filters.
        copy.setFromStartDate(testRunFilter.getFromStartDate());
        copy.setToStartDate(testRunFilter.getToStartDate());
        return copy;
    }

    @Override
    protected Set<String> getSortableColumnNames() {
        return SORTABLE_COLUMN_NAMES;
    }
}

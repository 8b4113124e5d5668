/*
 * Holds the paging filter for test suites of one organization, by name as a LIKE pattern. Sorting
 * is limited to name and creation date.
 */
package com.garravan.irt.common.dto.filter;

import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
public class TestSuiteFilter extends AbstractEntityFilter {

    private static final Set<String> SORTABLE_COLUMN_NAMES = Set.of("NAME", "CREATION_DATE");

    private String name;

    public TestSuiteFilter(String organizationId) {
        super(organizationId);
    }

    public void wrapParams() {
        // A null or whitespace-only name stays as it is and never becomes a match-all "%%"
        // pattern.
        name = wrapForLike(name);
    }

    @Override
    protected Set<String> getSortableColumnNames() {
        return SORTABLE_COLUMN_NAMES;
    }
}

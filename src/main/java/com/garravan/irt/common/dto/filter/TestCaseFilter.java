/*
 * Holds the paging filter for test cases of one organization, by name, agent, testing template and
 * ticket ids, with two loading flags.
 */
package com.garravan.irt.common.dto.filter;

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
public class TestCaseFilter extends AbstractEntityFilter {

    private static final Set<String> SORTABLE_COLUMN_NAMES = Set.of("NAME", "CREATION_DATE", "TEST_CASE_TYPE");

    private String name;
    private List<String> agentIds;
    private List<String> testingTemplateIds;
    private List<String> ticketIds;
    /**
     * Both flags start true for either constructor, since field initializers run in every
     * constructor.
     */
    private boolean initFullAgentObject = true;
    private boolean initTrimmedDataCollections = true;

    public TestCaseFilter(String organizationId) {
        super(organizationId);
    }

    @Override
    protected Set<String> getSortableColumnNames() {
        return SORTABLE_COLUMN_NAMES;
    }
}

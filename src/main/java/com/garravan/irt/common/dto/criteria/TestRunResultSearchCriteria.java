/*
 * Holds the search criteria for test run results of one organization: result ids, test run ids and
 * a single result status, each field null until set.
 */
package com.garravan.irt.common.dto.criteria;

import com.garravan.irt.common.model.enumeration.TestRunResultStatus;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class TestRunResultSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> testRunResultIds;
    private List<String> testRunIds;
    private TestRunResultStatus resultStatus;

    public TestRunResultSearchCriteria(String organizationId) {
        super(organizationId);
    }
}

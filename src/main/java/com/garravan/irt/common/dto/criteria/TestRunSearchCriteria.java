/*
 * Holds the search criteria for test runs of one organization. A static copy method builds a new
 * instance for the same organization and copies each id list into a new ArrayList.
 */
package com.garravan.irt.common.dto.criteria;

import com.garravan.irt.common.model.enumeration.TestCaseType;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class TestRunSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> testRunIds;
    private List<String> testCaseIds;
    private List<String> testingTemplateRunIds;
    private TestCaseType testCaseType;

    public TestRunSearchCriteria(String organizationId) {
        super(organizationId);
    }

    /**
     * Lists are copied, so the copy can be cut into parts without changing the original.
     */
    public static TestRunSearchCriteria copyTestRunSearchCriteria(TestRunSearchCriteria source) {
        TestRunSearchCriteria copy = new TestRunSearchCriteria(source.getOrganizationId());
        // A null list stays null rather than becoming empty, so the copy keeps the difference
        // between an unset filter and an empty one.
        copy.setTestRunIds(source.getTestRunIds() == null ? null : new ArrayList<>(source.getTestRunIds()));
        copy.setTestCaseIds(source.getTestCaseIds() == null ? null : new ArrayList<>(source.getTestCaseIds()));
        copy.setTestingTemplateRunIds(source.getTestingTemplateRunIds() == null ? null : new ArrayList<>(source.getTestingTemplateRunIds()));
        // The enum value is shared, which is harmless since enum constants are immutable.
        copy.setTestCaseType(source.getTestCaseType());
        return copy;
    }
}

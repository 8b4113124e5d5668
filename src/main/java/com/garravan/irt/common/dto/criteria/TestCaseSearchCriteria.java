/*
 * Holds the search criteria for test cases of one organization. builder(String) seeds the
 * generated builder with the organization id, and the private all-fields constructor hands that id
 * to the superclass before storing the id list.
 */
package com.garravan.irt.common.dto.criteria;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class TestCaseSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> testCaseIds;

    public TestCaseSearchCriteria(String organizationId) {
        super(organizationId);
    }

    /**
     * Reached through builder(String), so that no criteria are built without an organization.
     */
    @Builder(builderMethodName = "hiddenBuilder")
    private TestCaseSearchCriteria(
        String organizationId,
        List<String> testCaseIds
    ) {
        super(organizationId);
        // The list is kept by reference, not copied, so later changes to the caller's list show up
        // here.
        this.testCaseIds = testCaseIds;
    }

    public static TestCaseSearchCriteriaBuilder builder(String organizationId) {
        return hiddenBuilder().organizationId(organizationId);
    }
}

/*
 * Holds the search criteria for testing templates of one organization, by template ids and a
 * title. builder(String) opens the generated builder already seeded with the organization id,
 * while the public constructor leaves the other fields to the setters.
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
public class TestingTemplateSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> testingTemplateIds;
    private String title;

    public TestingTemplateSearchCriteria(String organizationId) {
        super(organizationId);
    }

    /**
     * Reached through builder(String), so that no criteria are built without an organization.
     */
    @Builder(builderMethodName = "hiddenBuilder")
    private TestingTemplateSearchCriteria(
        String organizationId,
        List<String> testingTemplateIds,
        String title
    ) {
        super(organizationId);
        this.testingTemplateIds = testingTemplateIds;
        // The title is stored as given; nothing here trims it or wraps it for pattern matching.
        this.title = title;
    }

    public static TestingTemplateSearchCriteriaBuilder builder(String organizationId) {
        return hiddenBuilder().organizationId(organizationId);
    }
}

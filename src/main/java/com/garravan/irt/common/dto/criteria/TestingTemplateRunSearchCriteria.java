/*
 * Holds the search criteria for testing template runs of one organization, by run ids or by the
 * ids of their testing templates.
 */
package com.garravan.irt.common.dto.criteria;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class TestingTemplateRunSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> testingTemplateRunIds;
    private List<String> testingTemplateIds;

    public TestingTemplateRunSearchCriteria(String organizationId) {
        super(organizationId);
    }
}

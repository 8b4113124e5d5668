package com.garravan.irt.common.dto.criteria;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class TaggingRuleSearchCriteria extends AbstractEntitySearchCriteria {

    private boolean initAgents;

    /**
     * initAgents is false until set.
     */
    public TaggingRuleSearchCriteria(String organizationId) {
        super(organizationId);
    }
}

/*
 * Holds the search criteria for rules of one organization; enabled is a boxed Boolean and can stay
 * null, unlike initAgents, which starts false.
 */
package com.garravan.irt.common.dto.criteria;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class RuleSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> ruleIds;
    private String consumerId;
    private Boolean enabled;
    private boolean initAgents;

    public RuleSearchCriteria(String organizationId) {
        super(organizationId);
    }
}

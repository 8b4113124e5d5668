/*
 * Search criteria for the consumers of one organization, with a single agent id filter set through
 * its setter.
 */
package com.garravan.irt.common.dto.criteria;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class ConsumerSearchCriteria extends AbstractEntitySearchCriteria {

    private String agentId;

    public ConsumerSearchCriteria(String organizationId) {
        super(organizationId);
    }
}

/*
 * Search criteria for the message monitor filters of one organization, by agent id and name, both
 * set through setters.
 */
package com.garravan.irt.common.dto.criteria;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class MessageMonitorFilterSearchCriteria extends AbstractEntitySearchCriteria {

    private String agentId;
    private String name;

    public MessageMonitorFilterSearchCriteria(String organizationId) {
        super(organizationId);
    }
}

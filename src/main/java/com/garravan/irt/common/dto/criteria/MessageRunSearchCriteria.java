/*
 * Search criteria for the message runs of one organization, by test run ids and external message
 * ids.
 */
package com.garravan.irt.common.dto.criteria;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class MessageRunSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> testRunIds;
    private List<String> externalMessageIds;

    public MessageRunSearchCriteria(String organizationId) {
        super(organizationId);
    }
}
